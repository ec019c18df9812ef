/*
 * Builds the transactions sent to the console: a finish (TOTAL) or its return (VOIDTOTAL) with
 * the ticket's items and the benefits that its evaluation applied, and a loyalty validation.
 */
package transactions.model

import catalog.Ticket

import engine.response.OptionalApply

class TransactionFactory {

    static Transaction makeTransactionFinish(Ticket ticket, List<OptionalApply> applies) {
        // The finish, return and loyalty builders differ only in type. A loyalty validation passes
        // no applies, so its benefits stay empty.
        return make('TOTAL', ticket, applies)
    }

    static Transaction makeTransactionReturnFinish(Ticket ticket, List<OptionalApply> applies) {
        return make('VOIDTOTAL', ticket, applies)
    }

    static Transaction makeTransactionLoyaltyValidation(Ticket ticket) {
        return make('LOYALTY', ticket, [])
    }

    private static Transaction make(String type, Ticket ticket, List<OptionalApply> applies) {
        // The id is keyTicket, "_" and the current milliseconds, so two transactions built for one
        // ticket in the same millisecond share an id. The customer is the first customer's id, or
        // null.
        Transaction t = new Transaction(id: "${ticket.keyTicket}_${System.currentTimeMillis()}", type: type,
                keyTicket: ticket.keyTicket, customer: ticket.customers.values().find()?.id,
                originalTransaction: ticket.originalTransaction,
                loyaltycards: ticket.loyaltycards.values()*.id, coupons: ticket.coupons.values() as List)
        t.items = ticket.items.values().collect { [seq: it.sequence, code: it.code, qty: it.qty, xprice: it.xprice] }
        // Only the first optional apply's benefits are recorded. An empty list gives none, because
        // find() returns null and the safe navigation skips it.
        applies.find()?.stepPromotionApplies?.each { pa ->
            pa.benefitAppliedElements.each { ba ->
                t.benefits << [promotion: pa.promotionBase.nro, benefit: ba.benefit.benefitNumber, seq: ba.seq,
                               qty: ba.qty, value: ba.value, points: ba.points]
            }
        }
        return t
    }
}
