/*
 * A payment plan that returns the percentage in value of the items' price.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class PaymentPlanBenefit extends BenefitBase {

    double getPercentNumber() {
        return value.toDouble()
    }

    void calculateProportionalAppliedValue(BenefitApply apply, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        apply.value = Configuration.roundDecimal(xpToUse * percentNumber / 100)
    }
}
