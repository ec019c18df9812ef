/*
 * An evaluation's response as objects: acknowledgement, header, the options with their promotions,
 * benefits and applies, limit balances, loyalty cards and prices.
 */
package engine.response

import catalog.Item

class EmbeddedResponse {
    int ack
    ERHeader header = new ERHeader()
    List<EROption> options = []
    List<ERSuggestion> suggestions = []
    /**
     * Limit balances are held as plain maps rather than LimitStatus objects.
     */
    List<Map> limitBalances = []
    /**
     * Unlike the lists, loyalty and prices have no default and stay null until they are set.
     */
    ResponseLoyalty loyalty
    ERPriceInfo prices

    static class ERHeader {
        String keyTicket
        String transaction
        /**
         * The nested classes below are plain holders with no behaviour of their own. Each level
         * keeps its children in a list, running from option to promo, then benefit, then apply.
         */
        Integer detail
    }

    static class EROption {
        List<ERPromo> promos = []
    }

    static class ERPromo {
        String nro
        String name
        double relevance
        double totalDiscount
        double recovery
        List<ERBenefit> benefits = []
        /**
         * A promo's condition participants sit beside its benefits, each with a type and free-form
         * attributes.
         */
        List<ERConditionParticipants> conditionParticipants = []
    }

    static class ERBenefit {
        Map attributes = [:]
        List<ERApply> applies = []
        /**
         * The list of redeem options has no default, so a benefit without one keeps it null rather
         * than empty.
         */
        List<ERRedeemOption> redeemOptions
    }

    static class ERApply {
        Integer seq
        String group
        double qty
        double xprice
        double value
        double points
    }

    static class ERSuggestion {
        String nro
        String name
    }

    static class ERConditionParticipants {
        String type
        Map attributes
    }

    static class ERRedeemOption {
        Map option
    }

    static class ERPriceInfo {
        /**
         * Prices pair the items with the date they were last updated.
         */
        Date lastUpdate
        List<Item> items
    }
}
