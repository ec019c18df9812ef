/*
 * A benefit handed in with the ticket: a discount amount (desc) or percentage (porc), on the items
 * whose sequences seqItems names with their quantity, or on every item when it names none.
 */
package catalog

class Benefit implements Serializable {
    String id
    String type
    double amount
    Map<Integer, Integer> seqItems = [:]

    Map<Item, Double> getItemOfBenefit(Collection<Item> items) {
        return items.findAll { seqItems.isEmpty() || seqItems.containsKey(it.sequence) }.collectEntries {
            [(it): seqItems.isEmpty() ? it.qty : Math.min(it.qty, seqItems[it.sequence] as double)]
        }
    }
}
