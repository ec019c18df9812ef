/*
 * An external benefit's apply, carrying its coupon amount and sub-ticket identifier.
 */
package engine.response

class CalculatedCouponBenefitApply extends BenefitApply {
    double amountForCoupon = 0
    String subTicketIdentifier
}
