/*
 * One way of applying the promotions to a ticket: the ticket with its lowered prices and the
 * promotion applies chosen step by step.
 */
package engine.response

import catalog.Ticket

class OptionalApply {
    Ticket ticket
    Ticket originalTicket
    List<PromotionApply> stepPromotionApplies = []

    void saveOriginalTicket() {
        originalTicket = ticket.cloneTicket()
    }

    void restoreTicket() {
        ticket = originalTicket
    }
}
