/*
 * Builds an in-memory EmbeddedResponse object tree behind the IResponse building calls, rather
 * than a serialized document. Each nested add method takes the element returned by the level above
 * (option, then promo, then benefit, then apply), casts its embElement to the expected node class,
 * appends a new node and returns that node wrapped by ResponseElement.typeEmbedded. Most of these
 * methods ignore their List and name arguments. Every call changes the single er instance, which
 * buildResponse hands back unchanged.
 */
package engine.response

import catalog.Item

class ResponseEmbedded implements IResponse {

    EmbeddedResponse er

    ResponseEmbedded(){ this.er = new EmbeddedResponse() }

    void setAck( int ack) {
        er.ack = ack
    }

    void setHeader(Map header) {
        // A null header does nothing, and keys that match no property on er.header are skipped
        // without error.
        header?.each{key, value ->
            if (er.header.hasProperty(key))
                // The closure's return only ends the current key's iteration; the value is not
                // used.
                return er.header[key] = value
        }
    }

    ResponseElement addOptional() {
        EmbeddedResponse.EROption option = new EmbeddedResponse.EROption()
        er.options.add( option )
        return ResponseElement.typeEmbedded( option )
    }

    ResponseElement addOptionPromo( ResponseElement option, List list, Map args) {
        // Groovy coercion turns the args map into a new ERPromo, which the next line attaches to
        // the option passed in.
        EmbeddedResponse.ERPromo promo = args as EmbeddedResponse.ERPromo
        (option.embElement as EmbeddedResponse.EROption).promos.add( promo )
        return ResponseElement.typeEmbedded( promo )
    }

    @Override
    List addOptionalPromo( ResponseElement optional, List optionalList, String promo) {
        // Returns an empty list and records nothing in er.
        return []
    }

    ResponseElement addPromoBenefit( ResponseElement promo, List benefitList, String name, Map args) {
        EmbeddedResponse.ERBenefit benefit = new EmbeddedResponse.ERBenefit()
        // The args entries are copied into the benefit's own attributes map.
        benefit.attributes.putAll(args)
        (promo.embElement as EmbeddedResponse.ERPromo).benefits.add( benefit )
        return ResponseElement.typeEmbedded( benefit )
    }

    ResponseElement addBenefitApply( ResponseElement benefit, List itemlist, String name, Map args = [:]) {
        EmbeddedResponse.ERApply apply = args as EmbeddedResponse.ERApply
        (benefit.embElement as EmbeddedResponse.ERBenefit).applies.add( apply )
        return ResponseElement.typeEmbedded( apply )
    }

    @Override
    Object buildResponse() {
        return er
    }

    @Override
    ResponseElement getRoot() {
        return ResponseElement.typeEmbedded( er )
    }

    @Override
    ResponseElement createRspElement(ResponseElement parent, String name, Map args = [:]) {
        // Creates no node and returns the parent, so anything attached next goes onto the parent.
        return parent
    }

    @Override
    List createList(ResponseElement parent, String name) {
        return []
    }

    @Override
    void addListToParent( ResponseElement parent, String name, List list) {
    }

    @Override
    void addSuggestion(ResponseElement parent, List list, String name, Map args) {
        er.suggestions.add ( args as EmbeddedResponse.ERSuggestion)
    }

    @Override
    void addLimitsBalances(ResponseElement parent, List list, String name, List<Map> listArgs) {
        // Each map is appended to er.limitBalances as it is, with no conversion.
        listArgs.each { Map args ->
            er.limitBalances.add ( args )
        }
    }

    @Override
    void addConditionParticipants(ResponseElement parent, String type, Map args, List list) {
        EmbeddedResponse.ERConditionParticipants cp = new EmbeddedResponse.ERConditionParticipants()
        cp.type = type
        // Stores a reference to the caller's args map, so later changes to that map show up here.
        cp.attributes = args
        (parent.getEmbElement() as EmbeddedResponse.ERPromo).conditionParticipants.add( cp )
    }

    @Override
    void addComboParticipants(ResponseElement parent, String type, Map args) {
    }

    @Override
    boolean checkRedeemOptionsAdded(ResponseElement benefit) {
        // Safe navigation makes a null redeemOptions compare as false, the same as an empty list.
        return (benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions?.size() > 0
    }

    @Override
    List createRedeemOptionsList(ResponseElement benefit, ResponseElement redeemOptions, String name) {
        (benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions = []
        // Any existing redeem options are replaced by the new empty list, and that same list is
        // returned so the caller's additions land on the benefit.
        return (benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions
    }

    @Override
    void setLoyalty(ResponseLoyalty loyalty) {
        er.loyalty = loyalty
    }

    @Override
    void addRedeemOption(ResponseElement options, List list, ResponseElement benefit, String name, Map args) {
        EmbeddedResponse.ERRedeemOption option = new EmbeddedResponse.ERRedeemOption()
        // The whole args map becomes the option payload.
        option.option = args
        (benefit.getEmbElement() as EmbeddedResponse.ERBenefit).redeemOptions << option
    }

    @Override
    void createPricesResponse(List<Item> items, String name, Date lastUpdate) {
        // Replaces any earlier price block; the items list is kept by reference.
        er.prices = new EmbeddedResponse.ERPriceInfo()
        er.prices.lastUpdate = lastUpdate
        er.prices.items = items
    }

}
