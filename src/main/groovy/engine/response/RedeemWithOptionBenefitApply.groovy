/*
 * A redeem-with-options apply, keeping its nominal discount beside the point fields.
 */
package engine.response

class RedeemWithOptionBenefitApply extends BenefitApply {
    double redeemNominalDiscount = 0
    double valueInPoints = 0
    double usePoints = 0
    double redeemCardItemPoints = 0
}
