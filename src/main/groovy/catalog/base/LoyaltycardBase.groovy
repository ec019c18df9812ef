/*
 * A loyalty card, and the reading of the cards that the console's XML reply holds.
 */
package catalog.base

import catalog.Loyaltycard

class LoyaltycardBase implements Serializable {
    String id

    /**
     * Returns the reply's cards, or null when it holds none.
     */
    static List<Loyaltycard> createFromXmlConsoleResponse(String xml) {
        List<Loyaltycard> cards = new XmlSlurper().parseText(xml).loyaltycards.loyaltycard.collect {
            new Loyaltycard(id: it.@id.text(), type: it.@type.text(), trxLimit: it.@trxLimit.text() ? it.@trxLimit.toDouble() : null)
        }
        return cards ?: null
    }
}
