/*
 * A ticket line: sequence, code, quantity or magnitude, and its extended price (xprice).
 */
package catalog

class Item implements Serializable {
    static final List<String> NUMERIC_VALUES = ['xprice', 'qty', 'magnitude']

    Integer sequence
    Integer seqOriginal
    String code
    double qty = 0
    double magnitude = 0
    double xprice = 0
    double unitXPriceOriginal = 0
    double unitprice2 = 0
    double unitprice3 = 0
    double qty2 = 0
    double qty3 = 0
    double seqOriginalQty = 0
    double seqOriginalXprice = 0
    String discountable = 'true'
    String redeemOption

    void setNumericValue(int index, double value) {
        this[NUMERIC_VALUES[index]] = value
    }
}
