/*
 * Tests PromotionConditionBase.updateTicket. A condition whose type or subtype differs from the
 * promotion's leaves the ticket whole. A matching condition whose header check fails leaves no
 * items. A passing condition copies, from its item filter's ticket, only the sections named in
 * setTypes.
 */
package engine.promotion

import catalog.Customer
import catalog.Item
import catalog.Ticket

import org.junit.Test

import static org.junit.Assert.*

class PromotionConditionBaseTest {
    static Ticket ticket() {
        return new Ticket(items: [1: new Item(sequence: 1, code: 'A'), 2: new Item(sequence: 2, code: 'B')], customers: [0: new Customer(id: 'C')])
    }

    @Test
    void conditionsSkipOtherPromotionTypesAndCopyOnlyTheirSections() {
        PromotionBase promotion = new PromotionBase(promotionType: 'NewPrice', promotionSubType: 'S')
        Closure<Ticket> onlyA = { Ticket t -> new Ticket(items: t.items.findAll { it.value.code == 'A' }) }
        PromotionConditionBase failing = new PromotionConditionBase(assertConditionHeader: { false }, assertConditionItem: onlyA)

        failing.promotionType = 'NewPrice'
        failing.promotionSubType = 'other'
        // Subtype other does not match S, so both items stay.
        assertEquals(2, failing.updateTicket(ticket(), promotion).items.size())
        failing.promotionSubType = 'S'
        assertEquals(0, failing.updateTicket(ticket(), promotion).items.size())

        PromotionConditionBase passing = new PromotionConditionBase(assertConditionHeader: { true }, assertConditionItem: onlyA, setTypes: ['item'])
        Ticket result = passing.updateTicket(ticket(), promotion)
        // Only the items are taken from onlyA's result, so the original customer C remains.
        assertEquals([1], result.items.keySet() as List)
        assertEquals('C', result.customers[0].id)
        passing.setTypes = ['customer']
        // With customer as the only set type, the items stay whole. The customers come from
        // onlyA's ticket, which has none.
        assertEquals(2, passing.updateTicket(ticket(), promotion).items.size())
        assertEquals([:], passing.updateTicket(ticket(), promotion).customers)
    }
}
