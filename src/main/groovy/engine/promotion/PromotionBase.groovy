/*
 * A configured promotion: its conditions narrow a copy of the ticket, in their order, and its
 * benefits are processed on what is left.
 */
package engine.promotion

import catalog.Ticket

import engine.benefit.BenefitBase
import engine.response.PromotionApply

class PromotionBase {
    String nro
    String name
    String promotionType
    String promotionSubType
    String promotionApplicationForm
    List<PromotionConditionBase> conditions = []
    List<BenefitBase> benefits = []

    /**
     * Returns the promotion's apply to the ticket, or null when no item meets its conditions or
     * no benefit applies.
     */
    PromotionApply evaluate(Ticket ticket) {
        Ticket conditionTicket = ticket.cloneTicket()
        conditions.sort { it.order }.each { conditionTicket = it.updateTicket(conditionTicket, this) }
        if (!conditionTicket.items) return null
        PromotionApply pa = new PromotionApply(promotionBase: this, conditionAppliedElements: [conditionTicket])
        benefits.each { pa.benefitAppliedElements.addAll(it.process(conditionTicket)) }
        if (!pa.benefitAppliedElements) return null
        pa.setIsRedeemWithOptions()
        pa.removeItemsFromRedeemWithOptions(conditionTicket)
        pa.setRelevance()
        return pa
    }
}
