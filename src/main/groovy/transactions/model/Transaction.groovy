/*
 * Plain data sent to the console for a finish, a return or a loyalty validation. The lists start
 * empty.
 */
package transactions.model

class Transaction {
    String id
    String type
    String keyTicket
    String customer
    String originalTransaction
    List<Map> items = []
    List<Map> benefits = []
    List<String> loyaltycards = []
    List coupons = []
}
