/*
 * A redeem option whose apply value is read as a percentage, a new price or a fixed amount.
 */
package engine.benefit

class RedeemOption implements Serializable {
    static final String BENEFIT_TO_APPLY_PERCENTAGE = 'percentage'
    static final String BENEFIT_TO_APPLY_NEW_PRICE = 'newPrice'

    double applyValue
    String benefitToApply
}
