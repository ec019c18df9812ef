/*
 * A promotion that may be a combo, whose sub-tickets comboTicketsClosure builds.
 */
package engine.promotion

import engine.benefit.RedeemWithOptionsBenefit

class ModularPromotion extends PromotionBase {
    boolean hasCombo = false
    Closure<List> comboTicketsClosure

    boolean isHasRedeemWithOptionsBenefit() {
        return benefits.any { it instanceof RedeemWithOptionsBenefit }
    }
}
