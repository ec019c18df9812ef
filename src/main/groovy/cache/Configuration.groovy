/*
 * The engine's settings, read once from engine.properties on the classpath.
 */
package cache

import java.math.RoundingMode

/**
 * Static fields initialise in the order written, so settings must stay first: every field below
 * reads it, and moving load() lower would leave settings null while they run.
 */
class Configuration {
    static Properties settings = load()

    static int port = settings.port as int
    static String consoleUrl = settings.consoleUrl
    static String offlineFolder = settings.offlineFolder
    /**
     * Only the exact text 'true' turns a flag on; 'TRUE', 'yes' or a missing key leave it false.
     */
    static boolean negativeDiscount = settings.negativeDiscount == 'true'
    static boolean adjustCalculatedCoupon = settings.adjustCalculatedCoupon == 'true'
    static boolean compatibilityMode = settings.compatibilityMode == 'true'
    static boolean fetchLimitsSync = settings.fetchLimitsSync == 'true'
    static boolean useExactLimitValue = settings.useExactLimitValue == 'true'
    static int decimals = settings.decimals as int

    static Properties load() {
        Properties p = new Properties()
        Configuration.getResourceAsStream('/engine.properties').withStream { p.load(it) }
        return p
    }

    /**
     * Rounding the printed form from value.toString() rounds the decimal the user sees, so with
     * decimals 2 the value 2.675 becomes 2.68, where the binary double itself would give 2.67.
     */
    static double roundDecimal(double value) {
        return new BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP).doubleValue()
    }

    static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, and the pattern is built from
        // decimals, for example "%.2f" when decimals is 2.
        return String.format(Locale.ROOT, "%.${decimals}f", value)
    }
}
