/*
 * A point-of-sale ticket and what the engine learns about it while evaluating it.
 */
package catalog

import engine.benefit.LimitStatus

class Ticket implements Serializable {
    String keyTicket
    Map<Integer, Item> items = [:]
    Map<Integer, Customer> customers = [:]
    Map<Integer, Object> coupons = [:]
    Map<Integer, Object> events = [:]
    Map<Integer, Object> payments = [:]
    Map<Integer, Loyaltycard> loyaltycards = [:]
    Map<Integer, Benefit> benefits = [:]
    /**
     * Limit statuses by benefit number; BenefitBase reads them to cap applies and then adds what
     * each apply uses.
     */
    Map<String, Set<LimitStatus>> limitBalances = [:]
    Map<String, Double> trxLimits = [:]
    boolean offline = false
    boolean ungrouped = false
    boolean extendedResponse = false
    boolean forceParticipants = false
    boolean ignoreBalances = false
    String originalTransaction
    String subTicketIdentifier
    String benefitGroup = '0'

    /**
     * Deep-copies through Java serialization, so everything the ticket holds must be Serializable,
     * including the raw objects in coupons, events and payments. PromotionBase narrows such a
     * copy, so its conditions cannot change the ticket passed in.
     */
    Ticket cloneTicket() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        new ObjectOutputStream(bytes).withStream { it.writeObject(this) }
        return (Ticket) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()
    }
}
