/*
 * Tests turning a console XML reply into an embedded response, and PromotionApply.setRelevance
 * weighing the summed discount against the prices.
 */
package engine.response

import catalog.Ticket

import engine.benefit.NewPriceBenefit
import engine.promotion.PromotionBase

import org.junit.Test

import static org.junit.Assert.*

class ResponseTest {

    @Test
    void aConsoleReplyBecomesAnEmbeddedResponse() {
        EvaluationResponse r = ResponseFactory.makeEvaluationResponseFromConsole(new Ticket(keyTicket: 'K'),
                '<response><ack>0</ack><transaction>K_1</transaction><loyaltycards><loyaltycard id="L" type="GOLD" trxLimit="5"/></loyaltycards></response>')
        // The ack text 0 becomes the integer code 0, and the transaction K_1 goes into the header.
        assertEquals([0, 'K', 'K_1'], [r.code, r.response.header.keyTicket, r.response.header.transaction])
        assertEquals(['GOLD'], r.response.loyalty.loyaltycards*.type)
    }

    @Test
    void promotionAppliesWeighTheirDiscountAgainstThePrice() {
        NewPriceBenefit benefit = new NewPriceBenefit(newprice: '1', recoveryValue: '10', recoveryType: 'p')
        PromotionApply pa = new PromotionApply(promotionBase: new PromotionBase(nro: '1'), benefitAppliedElements: [
                new BenefitApply(qty: 2, xprice: 40, value: 10, benefit: benefit),
                new BenefitApply(qty: 0.5, xprice: 10, value: 5, benefit: benefit)])
        // The discount is 10 + 5 = 15 and the price counted is 40 + 20 = 60, so relevance is 15 /
        // 60 = 25 and recovery is 10% of 15 = 1.5.
        pa.setRelevance()
        // a fractional quantity counts its price for a whole unit: 40 + 20
        assertEquals([25d, 15d, 1.5d], [pa.relevance, pa.totalDiscount, pa.recoveryValue])
    }
}
