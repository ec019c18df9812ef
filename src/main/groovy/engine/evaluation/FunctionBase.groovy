/*
 * Chooses the promotion applies of a step: each promotion is evaluated on the optional apply's
 * ticket, and the most relevant applies are taken first, each only if its items are still free in
 * this step.
 * Child functions then choose among their own promotions.
 */
package engine.evaluation

import engine.promotion.PromotionBase
import engine.response.OptionalApply
import engine.response.PromotionApply

import maps.MapBase

class FunctionBase {
    List<PromotionBase> promotions = []
    List<FunctionBase> children = []

    void addToChildren(FunctionBase... functions) {
        children.addAll(functions)
    }

    List<PromotionBase> getAllPromotions() {
        return promotions + children.collectMany { it.allPromotions }
    }

    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map) {
        optionalApplies.each { OptionalApply oa ->
            Set<Integer> usedSeqs = oa.stepPromotionApplies.findAll { !it.stepProcessed }.collectMany { it.benefitAppliedElements.findAll { !it.dummy }*.seq } as Set
            List<PromotionApply> applies = promotions.collect { it.evaluate(oa.ticket) }.findAll().sort { -it.relevance }
            applies.each { PromotionApply pa ->
                List<Integer> seqs = pa.benefitAppliedElements.findAll { !it.dummy }*.seq
                if (!seqs.any { it in usedSeqs }) {
                    usedSeqs.addAll(seqs)
                    oa.stepPromotionApplies << pa
                }
            }
        }
        return children.inject(optionalApplies) { List<OptionalApply> oas, FunctionBase child -> child.evaluate(oas, map) }
    }
}
