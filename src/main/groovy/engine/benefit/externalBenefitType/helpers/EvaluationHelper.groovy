/*
 * Values one external benefit on each of the items it covers.
 */
package engine.benefit.externalBenefitType.helpers

import catalog.Item

abstract class EvaluationHelper {
    Map<Item, Double> itemsOfBenefit = [:]

    abstract boolean inBenefit(Item item)

    abstract double evaluate(Item item)

    abstract double obtainXpToUse(Item item)
}
