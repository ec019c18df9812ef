/*
 * Gives loyalty points as the percentage in value of the item's price.
 */
package engine.benefit

import cache.Configuration

import catalog.Item

class PercentLoyaltyBenefit extends LoyaltyBenefit {

    double points(Item item, double xpToUse) {
        return Configuration.roundDecimal(xpToUse * value.toDouble() / 100)
    }
}
