/*
 * Computes a percentage discount for each ticket item covered by one benefit. The constructor
 * stores each item's price base by sequence, and evaluate applies the benefit amount as a
 * percentage and rounds. It keeps no running state, so each call is independent.
 */
package engine.benefit.externalBenefitType.helpers

import cache.Configuration

import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.ExternalBenefitPorc

class EvaluationHelperPorc extends EvaluationHelper {

    Map<Integer, Double> xpToUse = [:]
    double percentage

    EvaluationHelperPorc(Collection<Item> items, ExternalBenefit externalBenefit, ExternalBenefitPorc ebp) {
        percentage = ebp.benefit.amount
        itemsOfBenefit = ebp.benefit.getItemOfBenefit(items)
        itemsOfBenefit.each { Map.Entry<Item, Double> entry ->
            Item item = entry.key
            double qty = entry.value
            // The price base is computed the same way as in the fixed-amount helper.
            double xp = (externalBenefit.applicationPriceType == 'original-price' ?
                    item.unitXPriceOriginal * qty : item.xprice * qty / item.qty) as Double
            xpToUse[item.sequence] = xp
        }
    }

    boolean inBenefit(Item item) {
        xpToUse.containsKey(item.sequence)
    }

    double evaluate(Item item) {
        // For example, a base of 20 with an amount of 15 gives 3.0.
        Configuration.roundDecimal(xpToUse[item.sequence] * percentage / 100)
    }

    @Override
    double obtainXpToUse(Item item) {
        return xpToUse[item.sequence]
    }

}
