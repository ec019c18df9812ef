/*
 * A benefit of a promotion. process makes one apply for each item of the benefit set, valued by
 * the subclass's calculateProportionalAppliedValue. A limited benefit is checked against the
 * ticket's limit balances, which its applies then use up.
 */
package engine.benefit

import cache.CacheDataManager

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

abstract class BenefitBase implements Serializable {
    protected transient static final Logger log = Logger.getLogger(BenefitBase.class.name)

    String benefitNumber
    String benefitType
    String value
    String unit
    String prorationMethod
    String applicationPriceType
    String recoveryValue
    String recoveryType
    boolean hasLimit = false
    boolean performApply = true
    boolean isProrrateable = false
    Map<String, String> additionalAttributes = [:]
    List<StaggeredStep> staggeredSteps = []

    boolean isMonetary() {
        return false
    }

    boolean isInvalidBalance(Ticket ticket) {
        return false
    }

    abstract void calculateProportionalAppliedValue(BenefitApply apply, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket)

    BenefitApply createApply() {
        return new BenefitApply()
    }

    List<Item> getBenefitSet(Ticket ticket) {
        return ticket.items.values().findAll { it.discountable != 'false' } as List
    }

    List<BenefitApply> process(Ticket ticket) {
        // Reset on each call, because checkPartialAccumulatedLimits can set it false and the same
        // benefit object is processed again for later tickets.
        performApply = true
        List<BenefitApply> ret = []
        // The black list is consulted only for limited benefits; either check failing yields an
        // empty list.
        if (isInvalidBalance(ticket) || (hasLimit && CacheDataManager.benefitIsOnBlackList(benefitNumber, ticket))) return ret
        List<Item> items = getBenefitSet(ticket)
        Double staggered = getTotalBenefitStaggered(ticket)
        // xpSum is the price of the whole set, and xpPartial is the price of the items before the
        // current one. With prices 10, 20 and 30, the third item gets xpSum 60 and xpPartial 30.
        double xpSum = items.sum(0d) { it.xprice } as double
        double xpPartial = 0
        items.each { Item item ->
            BenefitApply apply = createApply()
            apply.seq = item.sequence
            // With no seqOriginal (null or 0), the item's own sequence stands in.
            apply.seqOriginal = item.seqOriginal ?: item.sequence
            apply.qty = item.qty
            apply.magnitude = item.magnitude
            apply.xprice = item.xprice
            apply.group = ticket.benefitGroup
            apply.staggeredValue = staggered
            apply.benefit = this
            calculateProportionalAppliedValue(apply, item, item.xprice, xpSum, xpPartial, ticket)
            xpPartial += item.xprice
            // A subclass drops an apply by clearing its performApply in
            // calculateProportionalAppliedValue.
            if (apply.performApply) ret << apply
        }
        return ret
    }

    /**
     * The value of the staggered step whose range holds the benefit set's quantity (or magnitude),
     * or null without one.
     */
    Double getTotalBenefitStaggered(Ticket ticket) {
        if (!staggeredSteps) return null
        // The first step's unit decides how units are counted for every step.
        String forEachUnit = staggeredSteps[0].forEachUnit
        // Quantities 2 and 3 sum to 5 units, and the first step whose range holds 5 gives the
        // value.
        double units = getBenefitSet(ticket).sum(0d) { forEachUnit == StaggeredStep.APPLY_MAGNITUDE ? it.magnitude : it.qty } as double
        return staggeredSteps.find { it.isOnRange(units) }?.applyValue
    }

    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        // The value is the sum of the applies' values, 0 for an empty list.
        return [index: index, nro: benefitNumber, type: benefitType, value: benefitAppliedElements.sum(0d) { it.value }]
    }

    void checkPartialAccumulatedLimits(BenefitApply apply, Ticket ticket) {
        // Only a limited benefit that has statuses recorded under its number in limitBalances is
        // adjusted.
        if (!hasLimit || !ticket.limitBalances[benefitNumber]) return
        apply.value = StaggeredStep.adjustValueIfLimited(apply.value, this, ticket)
        // An apply capped to zero or less is dropped, and the benefit is marked as not applying.
        if (apply.value <= 0) {
            apply.performApply = false
            performApply = false
        }
    }

    void updateTicketCustomerBalances(BenefitApply apply, Ticket ticket) {
        if (!apply.performApply) return
        // Money limits grow by the apply's value and quantity limits by its qty; other types such
        // as QUANTITY_USES are left as they are, and a benefit with no statuses changes nothing.
        ticket.limitBalances[benefitNumber]?.each { LimitStatus status ->
            if (status.limitType == CacheDataManager.LIMITTYPE_CODE_AMOUNT_MONEY) status.currentValue += apply.value
            if (status.limitType == CacheDataManager.LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED) status.currentValue += apply.qty
        }
    }
}
