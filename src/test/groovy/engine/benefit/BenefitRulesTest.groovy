/*
 * Runs NewPriceBenefit and ExternalBenefit process() on tickets built in memory. The cases are
 * tiered and staggered prices, a whole-ticket price spread over items, limit trimming, the black
 * list, balances, and external amounts or percentages. Tests that change Configuration restore it
 * in a finally block. The black list and ticket cache entries stay set in CacheDataManager
 * afterwards.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Benefit
import catalog.Customer
import catalog.Item
import catalog.Ticket

import org.junit.Test

import static org.junit.Assert.*

class BenefitRulesTest {

    static Ticket ticket(Item... items) {
        // Items are keyed by their sequence.
        return new Ticket(keyTicket: 'K', items: items.collectEntries { [(it.sequence): it] })
    }

    @Test
    void externalAmountsTakeTheCheapestTierThatTheQuantityReaches() {
        NewPriceBenefit b = new NewPriceBenefit(newprice: '0', externalAmount: true)
        // With an external amount, the price tiers come from the item's unitprice2/qty2 and
        // unitprice3/qty3. Three units reach tier 3: 3 × (10 − 8) = 6. Two units reach tier 2: 2 ×
        // (10 − 9) = 2. One unit reaches no tier and gives no apply.
        Closure value = { double qty -> b.process(ticket(new Item(sequence: 1, code: 'A', qty: qty, xprice: 10 * qty,
                unitprice2: 9, qty2: 2, unitprice3: 8, qty3: 3)))*.value }
        assertEquals([6d], value(3))
        assertEquals([2d], value(2))
        assertEquals([], value(1))
    }

    @Test
    void newPricesFollowTheStaggeredStepOrTheConfiguredPrice() {
        NewPriceBenefit b = new NewPriceBenefit(newprice: '1.8', unit: 'qty', staggeredSteps: [
                new StaggeredStep(min: 1, max: 2, applyValue: 1.8), new StaggeredStep(min: 3, max: 99, applyValue: 1.5)])
        // Three units fall in the 3..99 step, so 6 − 3 × 1.5 = 1.5.
        assertEquals([1.5d], b.process(ticket(new Item(sequence: 1, qty: 3, xprice: 6)))*.value)
        // A hundred units are above every step, so the configured 1.8 is used: 200 − 180 = 20.
        assertEquals(20d, b.process(ticket(new Item(sequence: 1, qty: 100, xprice: 200)))[0].value, 0.001)
        // without a unit the target is spread over the running sum of prices
        NewPriceBenefit whole = new NewPriceBenefit(newprice: '80')
        // The target 80 against a total of 100 gives a discount of 20. It is split 8 for the item
        // at 40 and 12 for the item at 60.
        assertEquals([8d, 12d], whole.process(ticket(new Item(sequence: 1, xprice: 40), new Item(sequence: 2, xprice: 60)))*.value)
    }

    @Test
    void limitsTrimOrDropTheValueAsTheyAreUsedUp() {
        NewPriceBenefit b = new NewPriceBenefit(benefitNumber: '2', newprice: '5', unit: 'qty', hasLimit: true)
        // Each item goes from 7 to 5, a discount of 2, and the money limit has 3 of 10 left. The
        // first item takes 2, leaving 1. With exact values the second item is trimmed to 1;
        // without them it is dropped.
        Closure values = { boolean exact ->
            Configuration.useExactLimitValue = exact
            Ticket t = ticket(new Item(sequence: 1, qty: 1, xprice: 7), new Item(sequence: 2, qty: 1, xprice: 7))
            t.limitBalances['2'] = [new LimitStatus(limitType: 'AMOUNT_MONEY', currentValue: 7, maxValue: 10),
                                   new LimitStatus(limitType: 'QUANTITY_USES', currentValue: 0, maxValue: 1)] as Set
            return b.process(t)*.value
        }
        try {
            assertEquals([2d, 1d], values(true))
            assertEquals([2d], values(false))
        } finally {
            // Puts back the value that the other tests expect.
            Configuration.useExactLimitValue = true
        }
    }

    @Test
    void blackListedAndBalanceLessBenefitsGiveNothing() {
        Ticket t = ticket(new Item(sequence: 1, qty: 1, xprice: 7))
        t.customers[0] = new Customer(id: 'BL')
        // Only benefit 2 is black-listed for BL, so benefit 3 still applies.
        CacheDataManager.blackList['BL'] = ['2'] as Set
        assertEquals([], new NewPriceBenefit(benefitNumber: '2', newprice: '5', hasLimit: true).process(t))
        assertEquals(1, new NewPriceBenefit(benefitNumber: '3', newprice: '5', hasLimit: true).process(t).size())

        // A benefit that names a balance applies only when the cached ticket's customer holds that
        // balance.
        NewPriceBenefit withBalance = new NewPriceBenefit(newprice: '5', additionalAttributes: [balance: 'pts'])
        t.keyTicket = 'BAL'
        CacheDataManager.tickets['BAL'] = t
        assertEquals([], withBalance.process(t))
        t.customers[0].balances.pts = 1d
        assertEquals(1, withBalance.process(t).size())
    }

    @Test
    void externalBenefitsSpreadAnAmountOrTakeAPercentage() {
        Item a = new Item(sequence: 1, qty: 1, xprice: 10, unitXPriceOriginal: 12), b = new Item(sequence: 2, qty: 2, xprice: 20)
        Ticket t = ticket(a, b)
        t.benefits[0] = new Benefit(type: 'desc', amount: 10)
        // Ten is spread over the prices 10 and 20: 10 × 10 / 30 ≈ 3.33 and 10 × 20 / 30 ≈ 6.67.
        assertEquals([3.33d, 6.67d], new ExternalBenefit().process(t)*.amountForCoupon)
        // the amount is prorated to the quantity of the named items that the ticket holds
        t.benefits[0] = new Benefit(type: 'desc', amount: 10, seqItems: [2: 4])
        // Four units of item 2 are named, but the ticket holds two, so 10 × 2 / 4 = 5.
        assertEquals([5d], new ExternalBenefit().process(t)*.amountForCoupon)
        t.benefits[0] = new Benefit(type: 'porc', amount: 15, seqItems: [1: 1])
        // Fifteen percent of the original unit price 12 is 1.8.
        assertEquals([1.8d], new ExternalBenefit(applicationPriceType: 'original-price').process(t)*.amountForCoupon)
    }
}
