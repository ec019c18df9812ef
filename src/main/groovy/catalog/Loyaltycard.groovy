/*
 * A loyalty card with its type and optional transaction limit.
 */
package catalog

import catalog.base.LoyaltycardBase

class Loyaltycard extends LoyaltycardBase {
    String type
    Double trxLimit
}
