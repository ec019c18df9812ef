/*
 * Applies the monetary benefits chosen by a FunctionBase to the ticket's item prices (xprice) for
 * one workflow step. evaluate runs the function over the optional applies and then passes each
 * result through updateTicket, which lowers item prices for every benefit apply. When
 * Configuration forbids negative discounts, a discount larger than the remaining price is clamped
 * or spread over items with the same code; otherwise the price may go below zero. Benefits that no
 * item could absorb are pruned, and so are promotions left without benefits. Calculated coupons
 * are then capped by adjustCalculatedCoupon, and split items are merged back by reGroup.
 */
package engine.evaluation

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.FactorLoyaltyBenefit
import engine.benefit.LoyaltyBenefit
import engine.benefit.PercentLoyaltyBenefit
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase
import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply
import engine.response.RedeemWithOptionBenefitApply

import helpers.TicketHelper

import maps.MapBase

import groovy.transform.PackageScope
import groovy.util.logging.Log

/**
 * Represents a step in a workflow. It has a FunctionBase.
 * The method evaluate involves the transformations of the Ticket.
 * As result of an application of a benefit basically the item price (xprice) is
 * modified
 */
@Log
class Step {

    /**
     * Selects the promotion applies for this step; evaluate and addToChildren both delegate to it.
     */
    FunctionBase function

    Step(FunctionBase function){
        this.function = function
    }

    /**
     * Processes only promotion applies not yet marked step-processed, so calling it again on the
     * same OptionalApply leaves earlier promotions untouched.
     */
    void updateTicket(OptionalApply oa, boolean lastStep) {
        try {
            Boolean notAllowNegativeDiscount = !Configuration.isNegativeDiscount()

            // Holds keys of the form group_seq_benefitNumber for benefit applies that no item
            // could absorb; it is emptied after each promotion so keys never leak into the next
            // one.
            Set benefitsNegative = [] as Set
            List<PromotionApply> promotionAppliesNegative = []
            // Inside these each closures a return only ends the current iteration, so the values
            // returned below are discarded and act as a continue.
            oa.getStepPromotionApplies().each { PromotionApply pa ->
                if (!pa.isStepProcessed()) {
                    pa.getBenefitAppliedElements().each { BenefitApply bnfApply ->
                        if (bnfApply.getBenefit().isMonetary()) {
                            // Looks up the item by using the benefit apply's seq as an index into
                            // the ticket's item list.
                            Item item = oa.getTicket().getItems()[bnfApply.getSeq()]
                            boolean isCombo = pa.getPromotionBase() instanceof ModularPromotion && pa.getPromotionBase().isHasCombo()
                            if (isCombo) {
                                if (notAllowNegativeDiscount) {
                                    // For combos, the priced item may come from the combo
                                    // sub-ticket selected by the benefit rather than from the
                                    // ticket itself.
                                    item = getItemAppliedInCombo(
                                            pa.getPromotionBase(),
                                            bnfApply.getSeq(),
                                            oa.getTicket(),
                                            bnfApply.getBenefit(),
                                            item)
                                    double balance = calculateBalance(bnfApply, item.getXprice())
                                    def negativeDiscount = notAllowNegativeDiscount && balance < 0d && isADiscount(bnfApply)
                                    // Example: xprice 30 and value 50 give a balance of -20, so
                                    // the value is cut to 30 and the item is set to 0. An item
                                    // already at 0 cannot absorb anything, so its key is recorded
                                    // for removal.
                                    if (negativeDiscount) {
                                        if (item.getXprice() == 0d) {
                                            benefitsNegative.add("${bnfApply.group}_${bnfApply.seq}_${bnfApply.benefit.benefitNumber}" as String)
                                            return
                                        }
                                        setBenefitDiscount(bnfApply, balance)
                                        // Also lowers the ticket's item with the same sequence by
                                        // the clamped value, which keeps the main ticket in step
                                        // when the chosen item belongs to a combo sub-ticket. It
                                        // is worked out first, as the chosen item may be that
                                        // same ticket item.
                                        double dNeg = oa.getTicket().getItems().get(item.getSequence()).getXprice() - bnfApply.getValue()
                                        item.setXprice(0d)
                                        oa.getTicket().getItems().get(item.getSequence()).setXprice(dNeg)
                                        return dNeg
                                    } else {
                                        // The combo item and the ticket item with the same
                                        // sequence are each reduced by the full value, once
                                        // when they are the same item.
                                        double dPos = oa.getTicket().getItems().get(item.getSequence()).getXprice() - bnfApply.getValue()
                                        item.setXprice(item.getXprice() - bnfApply.getValue())
                                        oa.getTicket().getItems().get(item.getSequence()).setXprice(dPos)
                                        return dPos
                                    }
                                } else {
                                    // With negative discounts allowed, a zero-priced combo item is
                                    // swapped for the first same-code item in the first condition
                                    // sub-ticket that still has a price.
                                    if (item.getXprice() == 0d) {
                                        item = getItemForCombo(pa.getConditionAppliedElements()[0], bnfApply.getSeq(), oa.getTicket(), item)
                                    }
                                    item.setXprice(calculateBalance(bnfApply, item.getXprice()))
                                    return item.getXprice()
                                }

                            } else {
                                double balance = calculateBalance(bnfApply, item.getXprice())

                                // For a regular item, an overflowing discount is spread across
                                // items with the same code; keys come back only when nothing was
                                // absorbed.
                                def negativeDiscount = notAllowNegativeDiscount && balance < 0d && isADiscount(bnfApply)
                                if (negativeDiscount) {
                                    return benefitsNegative.addAll(spreadApplyToSameItems(oa.getTicket(), bnfApply))
                                }
                                return item.setXprice(balance)
                            }
                        }
                    }
                    // Removes the recorded benefit applies from this promotion; a promotion left
                    // with none is removed after the loop, not here, so the list is not changed
                    // while it is being iterated.
                    if (notAllowNegativeDiscount) {
                        for (String itemToRemove in benefitsNegative) {
                            List<BenefitApply> benefitToRemove = getBenefitApplyToRemove(itemToRemove,pa, oa)
                            pa.getBenefitAppliedElements().removeAll(benefitToRemove)
                        }
                        if(pa.getBenefitAppliedElements().size() == 0){
                            promotionAppliesNegative.add(pa)
                        }
                        benefitsNegative=  [] as Set
                    }
                    // Marks the promotion so that later calls skip it.
                    pa.setStepProcessed(true)
                    return true
                }
            }
            if(notAllowNegativeDiscount){
                if(promotionAppliesNegative.size() > 0){
                    oa.getStepPromotionApplies().removeAll(promotionAppliesNegative)
                }
            }
            // Runs after the negative-discount pruning, so coupon caps see the final item prices.
            adjustCalculatedCoupon(oa)

            // Merges split items back only when negative discounts are forbidden and the ticket
            // was ungrouped.
            if (notAllowNegativeDiscount && oa.getTicket().isUngrouped()) {
                reGroup(oa,lastStep)
            }

        }catch(Exception ex){
            log.severe("Step.updateTicket=>${ex.getMessage()}")
            throw ex
        }

    }


    /**
     * Buckets benefit applies by seqOriginal (MDC promotions) or by group and then seqOriginal.
     * Within each bucket, the entries whose seq lies above GROUPSEQBASE are merged into one apply,
     * and regular entries are kept as they are.
     */
    void reGroup(OptionalApply oa,boolean lastStep) {
        oa.getStepPromotionApplies().each { PromotionApply pa ->
            List<BenefitApply> newAppliedElements = []
            List<List<BenefitApply>> appliesGrouped = []
            if(pa.isIsMDC()) {
                Map<Integer, List<BenefitApply>> applyBySeq = pa.getBenefitAppliedElements()?.groupBy{ BenefitApply ba -> ba.getSeqOriginal()}
                if(applyBySeq) {
                    appliesGrouped.addAll(applyBySeq.values())
                }
            }
            else{
                Map<String,List<BenefitApply>> applyByGroup = pa.getBenefitAppliedElements()?.groupBy{ BenefitApply ba -> ba.getGroup()}
                applyByGroup?.values().each{ List<BenefitApply> itByGroup ->
                    Map<Integer, List<BenefitApply>> applyBySeqOriginal = itByGroup.groupBy{ BenefitApply ba -> ba.getSeqOriginal()}
                    if(applyBySeqOriginal) {
                        appliesGrouped.addAll(applyBySeqOriginal.values())
                    }
                }
            }

            appliesGrouped.each { List<BenefitApply> valueBnfApply ->
                List<BenefitApply> bnfRegular = valueBnfApply.findAll {BenefitApply ba -> ba.getSeq() <= TicketHelper.getGROUPSEQBASE()  }
                List<BenefitApply> bnfUngrouped = valueBnfApply.findAll {BenefitApply ba -> ba.getSeq() >  TicketHelper.getGROUPSEQBASE()  }
                if(bnfUngrouped.size() > 0) {
                    newAppliedElements.add(reGroupApplys(bnfUngrouped,oa.getTicket()))
                }
                newAppliedElements.addAll(bnfRegular)
            }
            // Groovy's list sort is stable, so sorting by seq and then by group gives an order by
            // group, with seq ascending inside each group.
            newAppliedElements = newAppliedElements.sort { it.getSeq()}
            if(!pa.isIsMDC()) {
                newAppliedElements = newAppliedElements.sort { it.getGroup() }
            }
            pa.setBenefitAppliedElements(newAppliedElements)

            // Condition sub-tickets are always regrouped, but the main ticket is regrouped only on
            // the last step, so intermediate steps still see the split items.
            pa.getConditionAppliedElements().each { Ticket ticket ->
                ticket.setItems(TicketHelper.reGroupItems(ticket.getItems()))
                ticket.setUngrouped(false)
            }
        }

        if(lastStep) {
            oa.getTicket().setItems(TicketHelper.reGroupItems(oa.getTicket().getItems()))
            oa.getTicket().setUngrouped(false)
        }

    }


    /**
     * Merges split benefit applies into the first one by summing their quantities, prices, values
     * and points. Example: two halves with qty 1 and value 2.5 each become one apply with qty 2
     * and value 5.
     */
    BenefitApply reGroupApplys(List<BenefitApply> bnfUngrouped, Ticket ticket) {
        double qy = bnfUngrouped.sum{it.getQty()}
        double xp = bnfUngrouped.sum{it.getXprice()}
        double va = bnfUngrouped.sum{it.getValue()}
        double vaWt = bnfUngrouped.sum{it.getValueWithTaxes()}
        double po = bnfUngrouped.sum{it.getPoints()}

        BenefitApply bapply = bnfUngrouped.get(0)
        // Captures the split seq before it is overwritten with seqOriginal, because it is needed
        // to look up the split item for loyalty benefits.
        int splitSeq = bapply.getSeq()
        bapply.setQty(qy)
        bapply.setXprice(xp)
        bapply.setValue(va)
        bapply.setValueWithTaxes(vaWt)
        bapply.setPoints(po)
        bapply.setSeq(bapply.getSeqOriginal())

        if(bapply instanceof CalculatedCouponBenefitApply){
            double am = bnfUngrouped.sum{it.getAmountForCoupon()}
            bapply.setAmountForCoupon(am)
        }
        if(bapply instanceof RedeemWithOptionBenefitApply){
            double vp = bnfUngrouped.sum{it.getValueInPoints()}
            double up = bnfUngrouped.sum{it.getUsePoints()}
            double nd = bnfUngrouped.sum{it.getRedeemNominalDiscount()}
            double cp = bnfUngrouped.sum{it.getRedeemCardItemPoints()}
            bapply.setValueInPoints(vp)
            bapply.setUsePoints(up)
            bapply.setRedeemNominalDiscount(nd)
            bapply.setRedeemCardItemPoints(cp)
        }

        // For loyalty and tender-discount benefits the summed qty and xprice are replaced by the
        // original item's qty and price, taken from the split item when it exists.
        if( (bapply.getBenefit() instanceof FactorLoyaltyBenefit) ||
                (bapply.getBenefit() instanceof LoyaltyBenefit)  ||
                (bapply.getBenefit() instanceof PercentLoyaltyBenefit ) ||
                (bapply.getBenefit().getBenefitType() == 'TenderDiscountBenefit')){
            Item item = TicketHelper.getItem(ticket,splitSeq)
            if(item){
                bapply.setQty(item.getSeqOriginalQty())
                bapply.setXprice(item.getSeqOriginalXprice())
            }
        }

        return bapply
    }

    /**
     * Walks the sub-ticket items that share the code of the given sequence and returns the ticket
     * item for the first one with a non-zero price. If none has a price, it returns the last one
     * examined, or the passed item when the list is empty.
     */
    @PackageScope
    final Item getItemForCombo(Ticket subTicket, Integer sequence, Ticket ticket, Item item) {
        List<Integer> seqs = TicketHelper.getSeqFromItemsWithSameCode(subTicket, sequence)
        Integer seq = null
        Iterator<Integer> iSeq = seqs.iterator()
        while (iSeq.hasNext()) {
            seq = iSeq.next()
            item = ticket.getItems()[seq]
            if (item.getXprice() != 0) {
                break
            }
        }
        item
    }

    /**
     * Parses a group_seq_benefitNumber key and returns the benefit applies of this promotion that
     * match it.
     */
    @PackageScope
    final List<BenefitApply> getBenefitApplyToRemove(String itemToRemove, PromotionApply pa, OptionalApply optionalApply) {
        List item = itemToRemove.split('_') as List
        List<BenefitApply> benefitToRemove = []
        for (BenefitApply ba : pa.getBenefitAppliedElements()) {
            // With a condition sub-ticket, matching checks whether any item with the same code
            // still has a price left in the main ticket.
            if (pa.getConditionAppliedElements().size() > 0) {
                Ticket subticket = pa.getConditionAppliedElements()[0]
                List<Integer> seqs = TicketHelper.getSeqFromItemsWithSameCode(subticket, ba.getSeq())

                def hasElements = false
                Integer seq = null
                Iterator<Integer> iSeq = seqs.iterator()
                while(iSeq.hasNext()){
                    seq = iSeq.next()
                    Item tckItem = optionalApply.getTicket().getItems()[seq]
                    if(tckItem.getXprice() != 0){
                        hasElements = true
                        break
                    }
                }
                // If no item shares the code, the apply must match the key's group, seq and
                // benefit number exactly.
                if(seqs.size()==0){
                    if (ba.getSeq().toString() == item[1] && ba.getGroup() == item[0] &&
                            ba.getBenefit().getBenefitNumber() == item[2]) {
                        benefitToRemove.add(ba)
                    }
                }else{
                    // Here the seq is ignored: every apply with the key's group and benefit number
                    // is removed once none of its same-code items has a price left.
                    if (!hasElements && ba.getGroup() == item[0] && ba.getBenefit().getBenefitNumber() == item[2]) {
                        benefitToRemove.add(ba)
                    }
                }
            } else {
                if (ba.getSeq().toString() == item[1] && ba.getGroup() == item[0] &&
                        ba.getBenefit().getBenefitNumber() == item[2]) {
                    benefitToRemove.add(ba)
                }
            }
        }
        return benefitToRemove
    }




    /**
     * Execution of a discount application step
     */
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map,boolean lastStep) {
        try {
            log.fine("-->Step.evaluate")
            // saveOriginalTicket is called on every input before the function runs, and
            // restoreTicket on every result before updateTicket applies the benefits.
            optionalApplies.each { OptionalApply oa ->  oa.saveOriginalTicket()}

            log.fine("Step.evaluate:function ${function.getClass().getName()}")
            // The function may return a different list, and that list is the one updated and
            // returned.
            optionalApplies = function.evaluate(optionalApplies, map)
            optionalApplies.each { OptionalApply op ->
                op.restoreTicket()
                updateTicket(op,lastStep)
            }

            log.fine("<--Step.evaluate:${optionalApplies.size()}")
            return optionalApplies
        } catch (Exception ex) {
            log.severe("<--Step.evaluate=>${ex.getMessage()}")
            throw ex
        }
    }

    /**
     * Delegates to the step's function.
     */
    void addToChildren(FunctionBase... children) {
        function.addToChildren(children)
    }

    /**
     * Returns the price left after the discount. Redeem applies subtract their nominal discount
     * and all others subtract their value; for example, xprice 10 and value 4 give 6.
     */
    @PackageScope
    final double calculateBalance(BenefitApply benefitApply, double xprice) {

        return benefitApply instanceof RedeemWithOptionBenefitApply ? xprice -
                benefitApply.getRedeemNominalDiscount() : xprice - benefitApply.getValue()
    }

    /**
     * Shrinks a benefit by a non-positive balance. Example: a redeem apply with nominal discount
     * 50 and balance -20 gets percentage 0.6, so value and valueWithTaxes are scaled by 0.6 and
     * the nominal discount becomes 30. Other applies add the balance to their value directly, so
     * 50 becomes 30.
     */
    @PackageScope
    final void setBenefitDiscount(BenefitApply benefitApply, double balance) {
        if (benefitApply instanceof RedeemWithOptionBenefitApply) {
            RedeemWithOptionBenefitApply redeemApply = benefitApply
            double divider = balance == 0d ? 1 : balance * -1
            double percentage = 1 - (divider / redeemApply.getRedeemNominalDiscount())
            redeemApply.setValue(redeemApply.getValue() * percentage)
            redeemApply.setValueWithTaxes(redeemApply.getValueWithTaxes() * percentage)
            redeemApply.setRedeemNominalDiscount(redeemApply.getRedeemNominalDiscount() + balance)
        } else {
            benefitApply.setValue(benefitApply.getValue() + balance)
            benefitApply.setValueWithTaxes(benefitApply.getValueWithTaxes() + balance)
        }
    }

    /**
     * Redeem-with-options benefits always count as discounts. Otherwise the benefit's value string
     * is parsed, with null or empty treated as 0, and only non-negative values count; a
     * non-numeric string makes Double.valueOf throw.
     */
    @PackageScope
    final boolean isADiscount(BenefitApply benefitApply) {
        if (benefitApply.getBenefit() instanceof RedeemWithOptionsBenefit) {
            return true
        }
        String s = benefitApply.getBenefit()?.getValue()
        return Double.valueOf(s ? s : '0') >= 0
    }

    /**
     * Limits the amount of calculated coupon benefits (not applied on the original price)
     * to the remaining price of their items; coupons on items with no remaining price
     * are removed, and so are promotions left without benefits.
     */
    private void adjustCalculatedCoupon(OptionalApply optionalApply) {
        // The whole adjustment is turned off by configuration.
        if (!Configuration.isAdjustCalculatedCoupon()) {
            return
        }
        // Collects calculated coupon applies per promotion, keyed by the promotion's toString,
        // leaving out coupons priced on the original price.
        Map<String, List<CalculatedCouponBenefitApply>> paCouponCalculatedBenefits = [:]
        PromotionApply pa = null
        Iterator<PromotionApply> iPA = optionalApply.getStepPromotionApplies().iterator()
        while (iPA.hasNext()) {
            pa = iPA.next()
            List<CalculatedCouponBenefitApply> couponCalculateBenefitApply = []
            BenefitApply ba = null
            Iterator<BenefitApply> iBA = pa.getBenefitAppliedElements().iterator()
            while (iBA.hasNext()) {
                ba = iBA.next()

                BenefitBase base = ba?.getBenefit()
                if (ba instanceof CalculatedCouponBenefitApply && base?.getApplicationPriceType() != 'original-price') {
                    couponCalculateBenefitApply.add(ba)
                }
            }
            if (couponCalculateBenefitApply.size() > 0) {
                paCouponCalculatedBenefits.put(pa.toString(), couponCalculateBenefitApply)
            }
        }
        // Remaining price per item seq, shared by every promotion of this OptionalApply, so
        // coupons from different promotions on the same item draw from one balance.
        Map<Integer, Double> seqXpriceBalance = [:]
        paCouponCalculatedBenefits.each { String paKey, List<CalculatedCouponBenefitApply> ccBenefitApply ->
            PromotionApply promotionApply = optionalApply.getStepPromotionApplies().find { p -> p.toString() == paKey }
            List conditionAppliedElements = promotionApply.getConditionAppliedElements()
            // With condition sub-tickets, coupons are adjusted in sub-ticket order, matched by
            // subTicketIdentifier; a coupon whose identifier matches no sub-ticket is left
            // unadjusted.
            if (conditionAppliedElements != null && conditionAppliedElements.size() > 0) {
                Iterator<Ticket> iTN = promotionApply.getConditionAppliedElements().iterator()
                while (iTN.hasNext()) {
                    Ticket ticket = iTN.next()
                    List<CalculatedCouponBenefitApply> calculatedCouponBenefitApplies = ccBenefitApply.findAll { CalculatedCouponBenefitApply c -> c.getSubTicketIdentifier() == ticket.getSubTicketIdentifier() }
                    calculatedCouponBenefitApplies.each { CalculatedCouponBenefitApply calculatedCouponBenefitApply ->
                        adjustCoupon(seqXpriceBalance, calculatedCouponBenefitApply, optionalApply.getTicket(), promotionApply)
                    }
                }
            } else {
                Iterator<CalculatedCouponBenefitApply> iCCBA = ccBenefitApply.iterator()
                while (iCCBA.hasNext()) {
                    adjustCoupon(seqXpriceBalance, iCCBA.next(), optionalApply.getTicket(), promotionApply)
                }
            }
            // A promotion whose coupons were all removed is dropped from the step.
            if(promotionApply.getBenefitAppliedElements().size() == 0){
                optionalApply.getStepPromotionApplies().remove(promotionApply)
            }
        }
    }

    /**
     * Caps one coupon by the remaining price of its item. Example: an item at 10 with two coupons
     * of 6 leaves the first at 6 with a balance of 4; the second is cut to 4 and the balance
     * becomes 0; any further coupon on that item is removed.
     */
    @PackageScope
    final void adjustCoupon(Map<Integer, Double> seqXpriceBalance, CalculatedCouponBenefitApply couponBenefitApply,
                                    Ticket ticket, PromotionApply promotionApply) {
        Double xpriceBalance = null
        // The item's xprice is read only the first time its seq is seen; after that the running
        // balance is used.
        if (seqXpriceBalance.containsKey(couponBenefitApply.getSeq())) {
            xpriceBalance = seqXpriceBalance.get(couponBenefitApply.getSeq())
        } else {
            Item item = TicketHelper.getItem(ticket, couponBenefitApply.getSeq())
            xpriceBalance = item.getXprice()
            seqXpriceBalance.put(couponBenefitApply.getSeq(), xpriceBalance)
        }
        if (xpriceBalance > 0d && xpriceBalance < couponBenefitApply.getAmountForCoupon()) {
            couponBenefitApply.setAmountForCoupon(xpriceBalance)
            seqXpriceBalance.put(couponBenefitApply.getSeq(), 0d)
        } else if (xpriceBalance <= 0d) {
            // An item with no remaining price cannot carry the coupon, so the coupon is removed
            // from its promotion.
            promotionApply.getBenefitAppliedElements().remove(couponBenefitApply)
        } else {
            seqXpriceBalance.put(couponBenefitApply.getSeq(), xpriceBalance - couponBenefitApply.getAmountForCoupon())
        }
    }

    /**
     * Spreads a discount that exceeds one item's price over all items with the same code, or over
     * the given list. It returns the apply's key only when nothing was absorbed and shrinks the
     * benefit by any part that is left.
     */
    Set<String> spreadApplyToSameItems(Ticket ticket, BenefitApply bnfApply, List<Item> items = null) {
        Set benefitsNegative = [] as Set
        List listItems = items
        if (listItems == null) {
            listItems = TicketHelper.getItemsWithSameCode(ticket, bnfApply.getSeq())
        }

        // The working copy tracks which items can still take a share; items at zero price are
        // dropped from it.
        ArrayList listItemsClone = new ArrayList(listItems)

        // Redeem applies spread their nominal discount instead of their value.
        double part = bnfApply.getValue() / listItems.size()
        double bnfApplyValue = bnfApply.getValue()
        if (RedeemWithOptionsBenefit.getBENEFIT_TYPE() == bnfApply.getBenefit()?.getBenefitType()) {
            bnfApplyValue = bnfApply.getRedeemNominalDiscount()
            part = bnfApplyValue / listItems.size()

        }
        double spreadValue = bnfApplyValue

        // Example: value 30 over items priced 10 and 25 gives a share of 15. The first item goes
        // to 0 (remaining 20) and the second to 10 (remaining 5). In the next pass a share of 5
        // takes the second item to 5, and the remaining amount reaches 0.
        while (bnfApplyValue.toInteger() > 0 && listItemsClone.size() > 0) {
            Item item = null
            Iterator<Item> iIt = listItems.iterator()
            while (iIt.hasNext()) {
                item = iIt.next()
                if (item.getXprice() != 0) {
                    // An item priced at or below the share is zeroed and only its price is
                    // deducted, so the shortfall carries over to the next pass.
                    if (item.getXprice() <= part) {
                        double remainingPrice = item.getXprice()
                        item.setXprice(0d)
                        bnfApplyValue -= remainingPrice
                        listItemsClone.remove(item)
                    } else {
                        item.setXprice(item.getXprice() - part)
                        bnfApplyValue -= part
                    }
                } else {
                    listItemsClone.remove(item)
                }
            }
            // The share is recomputed over the items still holding a price; the loop ends when the
            // remainder truncates to 0, so fractions below 1 are ignored.
            if(bnfApplyValue.toInteger() > 0 && listItemsClone.size() > 0) {
                part = bnfApplyValue / listItemsClone.size()
                listItems = new ArrayList(listItemsClone)
            }
        }

        // A remainder equal to the amount spread means no item took any part of the discount.
        if (bnfApplyValue == spreadValue) {
            benefitsNegative.add("${bnfApply.getGroup()}_${bnfApply.getSeq()}_${bnfApply.getBenefit().getBenefitNumber()}" as String)
        }
        // The unapplied remainder is removed from the benefit through setBenefitDiscount with a
        // negative balance.
        if (bnfApplyValue.toInteger() > 0) {
            setBenefitDiscount(bnfApply, bnfApplyValue * -1)

        }

        return benefitsNegative
    }


    /**
     * Finds the combo sub-ticket item that the benefit selects at the given sequence, falling back
     * to the passed item when there is none.
     */
    @PackageScope
    final Item getItemAppliedInCombo(PromotionBase promotionBase, Integer sequence, Ticket ticket, BenefitBase benefit, Item item) {
        Item selItem = null
        if (promotionBase instanceof ModularPromotion) {
            ModularPromotion modPromo = promotionBase
            if (modPromo.getComboTicketsClosure()) {
                // The combo closure builds the sub-tickets from the ticket and from whether the
                // promotion has a redeem-with-options benefit.
                Iterator<Ticket> iSubTickets = modPromo.getComboTicketsClosure().call(ticket, modPromo.isHasRedeemWithOptionsBenefit()).iterator()
                while (iSubTickets.hasNext()) {
                    Ticket subTicket = iSubTickets.next()
                    // gets selected combo
                    List<Item> listItems = benefit.getBenefitSet(subTicket)
                    Iterator<Item> iItems = listItems.iterator()
                    while (iItems.hasNext()) {
                        Item itm = iItems.next()
                        if (itm.getSequence() == sequence) {
                            // The first item matching the sequence is kept; each later match
                            // instead calls setNumericValue on the kept item with the fallback
                            // item's price.
                            if (!selItem) {
                                selItem = itm
                            } else {
                                selItem.setNumericValue(0, item.getXprice())
                            }
                        }
                    }
                }
            }
        }
        return selItem ?: item
    }


}
