/*
 * Keeps the evaluated tickets by keyTicket, the promotions map loaded from promotions.groovy and
 * the black list of limited benefits that each customer has used up.
 */
package cache

import catalog.Ticket

import engine.response.OptionalApply
import engine.response.ResponseFactory
import engine.response.ResponseXml

import java.util.concurrent.ConcurrentHashMap

import maps.MapBase

class CacheDataManager {
    static final String LIMITTYPE_CODE_AMOUNT_MONEY = 'AMOUNT_MONEY'
    static final String LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED = 'QUANTITY_PRODUCTS_BENEFITED'
    static final List<String> countTypeLimits = ['QUANTITY_USES']

    static Map<String, Ticket> tickets = new ConcurrentHashMap<>()
    // benefit numbers whose limit a customer has reached, by customer id
    static Map<String, Set<String>> blackList = new ConcurrentHashMap<>()
    static MapBase map = (MapBase) new GroovyShell(CacheDataManager.classLoader).evaluate(CacheDataManager.getResource('/promotions.groovy').toURI())

    static MapBase getTicketMap(Ticket ticket) {
        return map
    }

    static List<OptionalApply> evaluateAsCollection(Ticket ticket) {
        return getTicketMap(ticket).evaluate(ticket)
    }

    /**
     * Keeps the ticket for its finish or return, with the limits and transaction limits that its
     * loyalty validation brought, and answers its evaluation as XML.
     */
    static String evaluate(Ticket ticket) {
        Ticket previous = tickets.put(ticket.keyTicket, ticket)
        if (previous && !ticket.limitBalances) {
            ticket.limitBalances = previous.limitBalances
            ticket.trxLimits = previous.trxLimits
        }
        return ResponseFactory.makeEvaluationResponse(new ResponseXml(), ticket, evaluateAsCollection(ticket))
    }

    static boolean benefitIsOnBlackList(String benefitNumber, Ticket ticket) {
        String customer = ticket.customers.values().find()?.id
        return customer && blackList[customer]?.contains(benefitNumber)
    }
}
