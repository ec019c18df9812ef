/*
 * Discounts each item by the redeem option that the item names: a percentage, a new price, or a
 * fixed amount.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply
import engine.response.RedeemWithOptionBenefitApply

class RedeemWithOptionsBenefit extends MonetaryBenefitBase {
    static String BENEFIT_TYPE = 'RedeemWithOptions'

    Map<String, RedeemOption> redeemOptions = [:]

    RedeemWithOptionsBenefit() {
        benefitType = BENEFIT_TYPE
    }

    /**
     * Returning this subclass is what lets calculateProportionalAppliedValue cast the apply to
     * record the nominal discount.
     */
    BenefitApply createApply() {
        return new RedeemWithOptionBenefitApply()
    }

    void calculateProportionalAppliedValue(BenefitApply apply, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // The item's redeemOption key chooses the option, and an item with no matching option gets
        // a discount of 0.
        RedeemOption option = redeemOptions[item.redeemOption]
        // A percentage takes that share of the price, so 200 at 15 gives 30. A new price takes the
        // difference, so 200 down to 150 gives 50. Any other kind gives applyValue as a fixed
        // amount. None of these is rounded.
        double discount = !option ? 0 :
                option.benefitToApply == RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE ? xpToUse * option.applyValue / 100 :
                option.benefitToApply == RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE ? xpToUse - option.applyValue : option.applyValue
        apply.value = discount
        ((RedeemWithOptionBenefitApply) apply).redeemNominalDiscount = discount
    }
}
