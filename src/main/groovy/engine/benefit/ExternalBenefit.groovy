/*
 * Applies the benefits handed in with the ticket as calculated coupons: a fixed amount spread over
 * their items (desc) or a percentage of each item (porc).
 */
package engine.benefit

import catalog.Benefit
import catalog.Item
import catalog.Ticket

import engine.benefit.externalBenefitType.ExternalBenefitDesc
import engine.benefit.externalBenefitType.ExternalBenefitPorc
import engine.benefit.externalBenefitType.helpers.EvaluationHelper
import engine.benefit.externalBenefitType.helpers.EvaluationHelperDesc
import engine.benefit.externalBenefitType.helpers.EvaluationHelperPorc
import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply

class ExternalBenefit extends BenefitBase {

    ExternalBenefit() {
        benefitType = 'External'
    }

    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> ret = []
        List<Item> items = getBenefitSet(ticket)
        ticket.benefits.values().each { Benefit benefit ->
            EvaluationHelper helper = benefit.type == 'porc' ?
                    new EvaluationHelperPorc(items, this, new ExternalBenefitPorc(benefit: benefit)) :
                    new EvaluationHelperDesc(items, this, new ExternalBenefitDesc(benefit: benefit))
            items.findAll { helper.inBenefit(it) }.each { Item item ->
                ret << new CalculatedCouponBenefitApply(seq: item.sequence, seqOriginal: item.seqOriginal ?: item.sequence,
                        qty: helper.itemsOfBenefit[item], xprice: helper.obtainXpToUse(item), amountForCoupon: helper.evaluate(item),
                        group: ticket.benefitGroup, subTicketIdentifier: ticket.subTicketIdentifier, benefit: this)
            }
        }
        return ret
    }

    // process values each item through the helper of its external benefit instead
    void calculateProportionalAppliedValue(BenefitApply apply, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        throw new UnsupportedOperationException('External benefits are valued by their evaluation helpers')
    }
}
