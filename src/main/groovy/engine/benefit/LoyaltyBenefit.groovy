/*
 * Gives loyalty points: value points for each unit of the benefit's items.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class LoyaltyBenefit extends BenefitWithOptionalApplies {

    LoyaltyBenefit() {
        benefitType = 'Loyalty'
    }

    void calculateProportionalAppliedValue(BenefitApply apply, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        apply.points = points(item, xpToUse)
    }

    double points(Item item, double xpToUse) {
        return value.toDouble() * item.qty
    }
}
