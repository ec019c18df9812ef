/*
 * The workflow of one ticket's evaluation: its Steps run in order over the optional applies, each
 * on the prices the earlier ones left.
 */
package maps

import catalog.Ticket

import engine.evaluation.Step
import engine.response.OptionalApply

class MapBase {
    String name
    List<Step> steps = []

    List<OptionalApply> evaluate(Ticket ticket) {
        List<OptionalApply> optionalApplies = [new OptionalApply(ticket: ticket.cloneTicket())]
        steps.eachWithIndex { Step step, int i ->
            optionalApplies = step.evaluate(optionalApplies, this, i == steps.size() - 1)
        }
        return optionalApplies
    }

    boolean isMapUseLimits() {
        return steps.any { it.function.allPromotions.any { p -> p.benefits.any { it.hasLimit } } }
    }
}
