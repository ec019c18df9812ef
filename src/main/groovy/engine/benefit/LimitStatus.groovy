/*
 * One limit of a benefit: its type, the value used so far and its maximum.
 */
package engine.benefit

class LimitStatus implements Serializable {
    String limitType
    double currentValue
    double maxValue
}
