/*
 * A ticket's customer, known by id, with named balance amounts.
 */
package catalog

class Customer implements Serializable {
    String id
    Map<String, Double> balances = [:]

    boolean containsBalanceKey(String key) {
        return balances.containsKey(key)
    }
}
