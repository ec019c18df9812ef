/*
 * Splits a fixed discount amount across the ticket items covered by one benefit. The constructor
 * stores each covered item's price base by sequence and their sum, and fixes the total discount.
 * evaluate then hands out slices while keeping running totals, so each covered item should be
 * evaluated once and the slices add up to the total.
 */
package engine.benefit.externalBenefitType.helpers

import cache.Configuration

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.ExternalBenefitDesc

class EvaluationHelperDesc extends EvaluationHelper {

    Map<Integer, Double> xpToUse = [:]
    double xpAccumulated = 0, descAccumulated = 0, totalXp = 0, totalDesc
    Benefit benefit

    EvaluationHelperDesc(Collection<Item> items, ExternalBenefit externalBenefit, ExternalBenefitDesc ebd) {
        this.benefit = ebd.benefit
        Double totalBenefitedQtyInTicket = 0
        itemsOfBenefit = ebd.benefit.getItemOfBenefit(items)
        itemsOfBenefit.each { Map.Entry<Item, Double> entry ->
            Item item = entry.key
            double qty = entry.value
            totalBenefitedQtyInTicket += qty
            // Original-price uses the original unit price times the benefited quantity. Otherwise
            // the line price is scaled to the benefited part, e.g. xprice 30 for qty 3 with 2
            // benefited gives 20.
            double xp = (externalBenefit.applicationPriceType == 'original-price' ?
                    item.unitXPriceOriginal * qty : item.xprice * qty / item.qty) as Double
            xpToUse[item.sequence] = xp
            totalXp += xp
        }
        Integer totalQtyInElementBenefit = 0
        benefit.seqItems.each { totalQtyInElementBenefit += it.value }
        // Con elementos definidos, el importe se prorratea según la cantidad beneficiada en el ticket.
        totalDesc = (benefit.seqItems.isEmpty() ?
                benefit.amount :
                benefit.amount * totalBenefitedQtyInTicket / totalQtyInElementBenefit)
    }

    boolean inBenefit(Item item) {
        xpToUse.containsKey(item.sequence)
    }

    double evaluate(Item item) {
        Double xp = xpToUse[item.sequence]
        assert xp // Solo se evalúan elementos incluidos en el beneficio.
        // Reparte el descuento total en proporción al precio acumulado.
        double newXpAccumulated = xpAccumulated + xp
        // Rounding the running total rather than each slice keeps the sum exact: a total of 10
        // over bases 10 and 20 gives 3.33, then 10 − 3.33 = 6.67.
        double newDescAccumulated = Configuration.roundDecimal(totalDesc * newXpAccumulated / totalXp )
        double res = newDescAccumulated - descAccumulated
        xpAccumulated = newXpAccumulated
        descAccumulated = newDescAccumulated
        return res
    }

    @Override
    double obtainXpToUse(Item item) {
        return xpToUse[item.sequence]
    }
}
