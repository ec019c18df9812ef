/*
 * Records how one promotion applies to a ticket: the tickets that met its conditions, the benefits
 * it yields and the totals used to rank it against other candidates. setRelevance resets those
 * totals and adds up each benefit's discount through getBenefitValue. It then divides the discount
 * by the summed extra price, giving a percentage. Combo promotions take prices from the first
 * condition ticket's items and count only benefits of that ticket's benefit group.
 * getRecoveryValue reads totalDiscount, so it reflects the latest setRelevance or sumTotalDiscount
 * call.
 */
package engine.response

import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.FactorLoyaltyBenefit
import engine.benefit.PaymentPlanBenefit
import engine.benefit.PercentLoyaltyBenefit
import engine.benefit.RedeemOption
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase

import groovy.transform.AutoClone

import org.apache.commons.lang.StringUtils

@AutoClone
class PromotionApply {
    PromotionBase promotionBase
    List<Ticket> conditionAppliedElements = new ArrayList<Ticket>()
    List<BenefitApply> benefitAppliedElements = new ArrayList<BenefitApply>()
    boolean stepProcessed = false
    boolean consumed = false
    int group = 0
    boolean isCombo = false
    double relevance = 0
    double totalDiscount = 0
    double totalXPrice = 0
    double totalQty = 0
    double totalMagnitude = 0
    boolean isRedeemWithOptions = false
    boolean isMDC = false

    /**
     * Only the first applied benefit decides the flag, and nothing here clears it, so call this
     * after benefitAppliedElements is filled.
     */
    void setIsRedeemWithOptions() {
        if (benefitAppliedElements.size() > 0 && benefitAppliedElements[0].benefit instanceof RedeemWithOptionsBenefit) {
            this.isRedeemWithOptions = true
        }
    }

    /**
     * ba.seq is used as the key into ticket.items; this does nothing until setIsRedeemWithOptions
     * has set the flag.
     */
    void removeItemsFromRedeemWithOptions(Ticket ticket) {
        if (isRedeemWithOptions) {
            // Conserva solo los beneficios cuyo item del ticket tiene una opcion de canje
            benefitAppliedElements = benefitAppliedElements.findAll { BenefitApply ba -> ticket.items[ba.seq].redeemOption != "0" }
        }
    }

    // Recuperacion de vuelto: porcentaje del descuento total o valor fijo
    double getRecoveryValue() {
        // Only the first benefit's recovery settings count. With type "p", totalDiscount 200 and
        // value "10" give 20; any other type returns the fixed 10. A blank value or "0" returns 0.
        double recovery = 0
        if (benefitAppliedElements.size() > 0) {
            BenefitBase benefitBase = benefitAppliedElements[0].benefit
            if (StringUtils.isNotBlank(benefitBase.recoveryValue) && benefitBase.recoveryValue != "0") {
                if (benefitBase.recoveryType && benefitBase.recoveryType == "p") {
                    recovery += totalDiscount * (benefitBase.recoveryValue.toDouble() / 100)
                } else {
                    recovery += benefitBase.recoveryValue.toDouble()
                }

            }
        }
        return recovery
    }

    void initValues() {
        relevance = 0
        totalDiscount = 0
        totalXPrice = 0
        totalQty = 0
        totalMagnitude = 0
    }

    /**
     * An empty group counts every benefit; otherwise only benefits whose group matches add to the
     * total.
     */
    void sumTotalDiscount(String group) {
        totalDiscount = 0
        benefitAppliedElements.each { BenefitApply ba -> totalDiscount += getBenefitValue(ba, group) }
    }

    void setRelevance() {
        initValues()
        // isCombo is never reset here, so once a combo is detected it stays true.
        if (promotionBase instanceof ModularPromotion && promotionBase.hasCombo) {
            isCombo = true
        }
        if (isCombo) {
            // Combo relevance needs at least one condition ticket; its items supply price,
            // quantity and magnitude.
            Ticket firstConditionAppliedElement = conditionAppliedElements[0]
            firstConditionAppliedElement.items.each {
                // X Precio dividido la cantidad cuando la cantidad es fraccionaria
                double xp = it.value.xprice
                // A fractional quantity scales the price up to a full unit: xprice 3 at qty 0.5
                // counts as 6.
                if (it.value.qty < 1) {
                    xp = it.value.xprice/it.value.qty
                }
                totalXPrice += xp
                totalQty += it.value.qty
                totalMagnitude += it.value.magnitude
            }
            benefitAppliedElements.each { BenefitApply ba ->
                totalDiscount += getBenefitValue(ba, firstConditionAppliedElement.benefitGroup)
            }

            // Relevance is the discount as a percentage of price: discount 15 over price 60 gives
            // 25.
            relevance += (totalDiscount * 100) / totalXPrice
        } else {
            benefitAppliedElements.each { BenefitApply ba ->
                // X Precio dividido la cantidad cuando la cantidad es fraccionaria
                double xp = ba.xprice
                if (ba.qty < 1) {
                    xp = ba.xprice/ba.qty
                }
                totalXPrice += xp
                // Passing "" makes getBenefitValue accept every benefit regardless of its group.
                totalDiscount += getBenefitValue(ba, "")
            }
            relevance += (totalDiscount * 100) / totalXPrice
        }
    }

    /**
     * Returns 0 for a benefit outside the requested group. The coupon subtype is tested before the
     * benefit type, so a coupon always uses its own amount.
     */
    double getBenefitValue(BenefitApply ba, String group) {
        double discount = 0
        if (ba.group == group || group == "") {
            if (ba instanceof CalculatedCouponBenefitApply) {
                discount = ba.getAmountForCoupon()
            }
            else if (ba.benefit instanceof FactorLoyaltyBenefit) {
                discount = ba.points
            }
            else if (ba.benefit instanceof PercentLoyaltyBenefit) {
                discount = ba.points
            }
            else if (ba.benefit instanceof PaymentPlanBenefit) {
                // A payment plan discounts a percentage of the extra price: xprice 100 at 12
                // percent gives 12.
                discount = ba.xprice * (ba.benefit.getPercentNumber() / 100)
            }
            // [Redeem Options] Aplicacion de beneficio.
            else if (ba.benefit instanceof RedeemWithOptionsBenefit) {
                // Busca el descuento maximo.
                RedeemWithOptionsBenefit b = ba.benefit
                Double maxDiscount = 0.0
                Double xPrice = ba.xprice

                // Keeps the largest discount over all options. At xprice 80, a 25 percentage gives
                // 20 and a new price of 60 gives 20. Other types use applyValue as is. Ties keep
                // the earlier option. Starting from 0 means the result is never negative.
                b.redeemOptions.each { Map.Entry<String, RedeemOption> it ->
                    double internalDiscount = it.value.applyValue
                    if (it.value.benefitToApply == RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE) {
                        double percentage = it.value.applyValue
                        internalDiscount = xPrice * (percentage / 100)
                    }
                    else if (it.value.benefitToApply == RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE) {
                        internalDiscount = xPrice - it.value.applyValue
                    }

                    if (internalDiscount > maxDiscount) {
                        maxDiscount = internalDiscount
                    }
                }
                discount = maxDiscount
            }
            else {
                discount = ba.value
            }
        }
        return discount
    }

    @Override
    boolean equals(Object obj) {
        PromotionApply pa = obj as PromotionApply
        // Equality looks only at the same promotion and the same number of benefits; conditions
        // and totals are ignored.
        return (pa.getPromotionBase() == this.promotionBase && pa.getBenefitAppliedElements().size() == this.benefitAppliedElements.size())
    }

    @Override
    String toString() {
        // Prints the promotion number and name.
        return "${promotionBase.nro}->${promotionBase.name}"
    }
}
