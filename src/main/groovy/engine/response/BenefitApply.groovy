/*
 * What one benefit gives to one item of the ticket.
 */
package engine.response

import engine.benefit.BenefitBase

class BenefitApply implements Serializable {
    Integer seq
    Integer seqOriginal
    String group
    double value = 0
    double valueWithTaxes = 0
    double points = 0
    double qty = 0
    double magnitude = 0
    double xprice = 0
    Double staggeredValue
    boolean performApply = true
    boolean dummy = false
    BenefitBase benefit
}
