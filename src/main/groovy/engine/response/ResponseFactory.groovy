/*
 * Writes an evaluation, a console reply or an error through an IResponse.
 */
package engine.response

import catalog.Ticket
import catalog.base.LoyaltycardBase

class ResponseFactory {

    /**
     * Writes the ack and the header first. It then writes one option for each optional apply, in
     * list order. Each option gets its promotions, their participants, their benefits and that
     * option's prices. Limit balances come last, on the root. What comes back is whatever the
     * IResponse implementation's buildResponse gives; for ResponseXml that is an XML string.
     */
    static Object makeEvaluationResponse(IResponse r, Ticket ticket, List<OptionalApply> optionalApplies) {
        r.setAck(ResponseCodes.OPERATION_OK)
        r.setHeader([keyTicket: ticket.keyTicket])
        optionalApplies.each { OptionalApply oa ->
            ResponseElement option = r.addOptional()
            oa.stepPromotionApplies.each { PromotionApply pa ->
                ResponseElement promo = r.addOptionPromo(option, null, [nro: pa.promotionBase.nro, name: pa.promotionBase.name,
                        relevance: pa.relevance, totalDiscount: pa.totalDiscount, recovery: pa.recoveryValue])
                if (ticket.forceParticipants || ticket.extendedResponse) {
                    // The spread operator gathers the values of every condition element's items
                    // map into one flat list, so every participant item is written once per
                    // condition element that holds it.
                    pa.conditionAppliedElements*.items*.values().flatten().each { r.addConditionParticipants(promo, 'item', [seq: it.sequence, code: it.code], null) }
                }
                // Grouping by benefit writes each distinct benefit once, in the order it first
                // appears, with its applies under it. The group's index is passed to responseArgs.
                pa.benefitAppliedElements.groupBy { it.benefit }.eachWithIndex { entry, int i ->
                    ResponseElement benefit = r.addPromoBenefit(promo, null, 'benefit', entry.key.responseArgs(i, entry.value))
                    entry.value.each { BenefitApply ba ->
                        r.addBenefitApply(benefit, null, 'apply', [seq: ba.seq, group: ba.group, qty: ba.qty, xprice: ba.xprice,
                                value: ba instanceof CalculatedCouponBenefitApply ? ba.amountForCoupon : ba.value, points: ba.points])
                    }
                }
            }
            // The prices are taken from the option's own ticket, not from the request ticket, so
            // each option reports its own prices.
            r.createPricesResponse(oa.ticket.items.values() as List, 'prices', new Date())
        }
        // Gives one row per status of each benefit. An empty limitBalances gives an empty list.
        r.addLimitsBalances(r.root, null, 'limit', ticket.limitBalances.collectMany { benefit, statuses ->
            statuses.collect { [benefit: benefit, type: it.limitType, current: it.currentValue, max: it.maxValue] } })
        return r.buildResponse()
    }

    /**
     * Reads the ack, and any transaction, from the console's XML reply. An empty transaction text
     * becomes null, which leaves it out of the header. The loyalty cards are parsed from the same
     * raw reply, falling back to an empty list. The embedded structure is returned without calling
     * buildResponse.
     */
    static EvaluationResponse makeEvaluationResponseFromConsole(Ticket ticket, String consoleResponse) {
        def reply = new XmlSlurper().parseText(consoleResponse)
        ResponseEmbedded r = new ResponseEmbedded()
        r.setAck(reply.ack.toInteger())
        r.setHeader([keyTicket: ticket.keyTicket, transaction: reply.transaction.text() ?: null])
        r.setLoyalty(new ResponseLoyalty(loyaltycards: LoyaltycardBase.createFromXmlConsoleResponse(consoleResponse) ?: []))
        return new EvaluationResponse(code: r.er.ack, rawResponse: null, response: r.er)
    }

    static EvaluationResponse makeErrorResponse(Ticket ticket, int code) {
        ResponseEmbedded r = new ResponseEmbedded()
        r.setAck(code)
        // The ticket may be null, as when the request could not be read. The safe navigation then
        // leaves keyTicket null.
        r.setHeader([keyTicket: ticket?.keyTicket])
        return new EvaluationResponse(code: code, response: r.er)
    }
}
