/*
 * Gives loyalty points as the item's price times the factor in value.
 */
package engine.benefit

import catalog.Item

class FactorLoyaltyBenefit extends LoyaltyBenefit {

    double points(Item item, double xpToUse) {
        return xpToUse * value.toDouble()
    }
}
