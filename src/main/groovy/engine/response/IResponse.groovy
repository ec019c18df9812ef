/*
 * The calls that write an evaluation's response.
 */
package engine.response

import catalog.Item

interface IResponse {
    void setAck(int ack)
    /**
     * The header is passed as a map; EvaluationResponse.error passes keyTicket and detail.
     */
    void setHeader(Map header)
    /**
     * The response is built top-down. Each add call takes the parent element it writes under and
     * returns the new element for the next level: an option from addOptional, a promo from
     * addOptionPromo, a benefit from addPromoBenefit, then an apply from addBenefitApply.
     */
    ResponseElement addOptional()
    ResponseElement addOptionPromo(ResponseElement option, List list, Map args)
    List addOptionalPromo(ResponseElement optional, List optionalList, String promo)
    ResponseElement addPromoBenefit(ResponseElement promo, List benefitList, String name, Map args)
    ResponseElement addBenefitApply(ResponseElement benefit, List itemlist, String name, Map args)
    /**
     * The result type is Object, so the form of the finished response is left to the
     * implementation.
     */
    Object buildResponse()
    ResponseElement getRoot()
    ResponseElement createRspElement(ResponseElement parent, String name, Map args)
    List createList(ResponseElement parent, String name)
    void addListToParent(ResponseElement parent, String name, List list)
    void addSuggestion(ResponseElement parent, List list, String name, Map args)
    void addLimitsBalances(ResponseElement parent, List list, String name, List<Map> listArgs)
    void addConditionParticipants(ResponseElement parent, String type, Map args, List list)
    void addComboParticipants(ResponseElement parent, String type, Map args)
    boolean checkRedeemOptionsAdded(ResponseElement benefit)
    /**
     * Redeem options hang under a benefit; checkRedeemOptionsAdded reports on a benefit element
     * before a list of them is created.
     */
    List createRedeemOptionsList(ResponseElement benefit, ResponseElement redeemOptions, String name)
    void setLoyalty(ResponseLoyalty loyalty)
    void addRedeemOption(ResponseElement options, List list, ResponseElement benefit, String name, Map args)
    /**
     * Unlike the add calls, this returns nothing, so the prices element is not handed back for
     * further building.
     */
    void createPricesResponse(List<Item> items, String name, Date lastUpdate)
}
