/*
 * Tests Step.updateTicket, which writes an optional apply's benefit applies back onto its ticket's
 * prices. The cases are a discount larger than the price, a combo promotion, calculated coupons
 * and split items. Each test wraps its applies in one PromotionApply under promotion 1 and calls
 * updateTicket with true.
 */
package engine.evaluation

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.benefit.NewPriceBenefit
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase
import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import org.junit.Test

import static org.junit.Assert.*

class StepTest {
    // Shared by every test, so the apply values are taken as given.
    static NewPriceBenefit benefit = new NewPriceBenefit(benefitNumber: '1', newprice: '0')

    static OptionalApply apply(Ticket ticket, BenefitApply... applies) {
        return new OptionalApply(ticket: ticket, stepPromotionApplies: [new PromotionApply(promotionBase: new PromotionBase(nro: '1'),
                benefitAppliedElements: applies as List)])
    }

    @Test
    void aDiscountAboveThePriceIsSpreadOverTheSameCodeUnlessNegativeDiscountsAreAllowed() {
        // A discount of 30 on item 1, priced 10, leaves 20 too much. Without negative discounts,
        // item 1 stops at 0 and the 20 comes off item 2, which has the same code: 25 − 20 = 5.
        // With negative discounts, item 1 goes to −20 and item 2 is untouched.
        Closure prices = { boolean negative ->
            Configuration.negativeDiscount = negative
            Ticket t = new Ticket(items: [1: new Item(sequence: 1, code: 'A', xprice: 10), 2: new Item(sequence: 2, code: 'A', xprice: 25)])
            OptionalApply oa = apply(t, new BenefitApply(seq: 1, value: 30, benefit: benefit))
            new Step(new FunctionBase()).updateTicket(oa, true)
            return t.items.values()*.xprice
        }
        try {
            assertEquals([0d, 5d], prices(false))
            assertEquals([-20d, 25d], prices(true))
        } finally {
            // Puts back false, which the other tests rely on.
            Configuration.negativeDiscount = false
        }
    }

    @Test
    void aComboDiscountOnTheTicketsOwnItemLowersItOnce() {
        Closure price = { double value ->
            Ticket t = new Ticket(items: [1: new Item(sequence: 1, code: 'A', xprice: 10)])
            OptionalApply oa = apply(t, new BenefitApply(seq: 1, value: value, benefit: benefit))
            oa.stepPromotionApplies[0].promotionBase = new ModularPromotion(nro: '1', hasCombo: true)
            new Step(new FunctionBase()).updateTicket(oa, true)
            return t.items[1].xprice
        }
        // A combo discount of 4 gives 10 − 4 = 6. A discount of 15, above the price, stops at 0.
        assertEquals(6d, price(4), 0d)
        assertEquals(0d, price(15), 0d)
    }

    @Test
    void calculatedCouponsAreCappedByWhatIsLeftOfTheirItem() {
        Closure coupon = { double amount -> new CalculatedCouponBenefitApply(seq: 1, amountForCoupon: amount, benefit: benefit) }
        // Three coupons of 6 meet a price of 10. The first keeps 6, the second is capped at the 4
        // that is left, and the third has nothing left and is removed.
        OptionalApply oa = apply(new Ticket(items: [1: new Item(sequence: 1, xprice: 10)]), coupon(6), coupon(6), coupon(6))
        new Step(new FunctionBase()).updateTicket(oa, true)
        assertEquals([6d, 4d], oa.stepPromotionApplies[0].benefitAppliedElements*.amountForCoupon)
    }

    @Test
    void splitItemsAndTheirAppliesAreMergedBack() {
        // An ungrouped ticket holds item 1 split into 1001 and 1002.
        Ticket t = new Ticket(ungrouped: true, items: [1001: new Item(sequence: 1001, seqOriginal: 1, qty: 1, xprice: 5),
                                                       1002: new Item(sequence: 1002, seqOriginal: 1, qty: 1, xprice: 5)])
        OptionalApply oa = apply(t, new BenefitApply(seq: 1001, seqOriginal: 1, qty: 1, xprice: 5, value: 1, benefit: benefit),
                new BenefitApply(seq: 1002, seqOriginal: 1, qty: 1, xprice: 5, value: 1, benefit: benefit))
        new Step(new FunctionBase()).updateTicket(oa, true)
        BenefitApply merged = oa.stepPromotionApplies[0].benefitAppliedElements.first()
        // The two applies merge into one at sequence 1 with qty 2 and value 2. The item is back at
        // sequence 1: 5 + 5 − 2 = 8.
        assertEquals([1, 2d, 2d], [merged.seq, merged.qty, merged.value])
        assertEquals([1: 8d], t.items.collectEntries { [it.key, it.value.xprice] })
    }
}
