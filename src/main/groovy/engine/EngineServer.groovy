/*
 * Starts the engine's HTTP service on the port from the settings. A POST of a JSON ticket to
 * /evaluate answers its evaluation; to /finish, /loyaltyvalidation or /returnfinish it runs the
 * matching Operation, whose validation must pass before it is evaluated.
 */
package engine

import cache.CacheDataManager
import cache.Configuration

import catalog.Benefit
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import engine.operation.Operation
import engine.operation.OperationFinish
import engine.operation.OperationLoyaltyvalidation
import engine.operation.OperationReturnfinish
import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.json.JsonSlurper
import groovy.util.logging.Log

@Log
class EngineServer {
    /**
     * The path name selects the Operation class, and answer creates it with its ticket through
     * Groovy's named-argument constructor.
     */
    static final Map<String, Class<? extends Operation>> OPERATIONS = [finish: OperationFinish,
            loyaltyvalidation: OperationLoyaltyvalidation, returnfinish: OperationReturnfinish]

    static void main(String[] args) {
        start(Configuration.port)
        log.info("engine listening on port ${Configuration.port}")
    }

    static HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext('/') { HttpExchange exchange ->
            String name = exchange.requestURI.path.substring(1)
            int status = 200
            String reply
            // A wrong method or unknown name still gets an XML body, with LOYALTY_ERROR and status
            // 404.
            if (exchange.requestMethod != 'POST' || !(name == 'evaluate' || OPERATIONS[name])) {
                status = 404
                reply = EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, null)
            } else {
                reply = answer(name, exchange.requestBody.getText('UTF-8'))
            }
            // The length sent must be the UTF-8 byte count rather than the string length, or
            // multibyte characters would make the declared length wrong.
            byte[] bytes = reply.getBytes('UTF-8')
            exchange.responseHeaders.add('Content-Type', 'application/xml; charset=UTF-8')
            exchange.sendResponseHeaders(status, bytes.length)
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        return server
    }

    static String answer(String name, String body) {
        Ticket ticket
        try {
            // JSON that is not an object, or any failure in toTicket, lands in the catch below and
            // is answered with LOYALTY_MESSAGE_EMPTY, still with status 200.
            ticket = toTicket((Map) new JsonSlurper().parseText(body))
        } catch (Exception ex) {
            log.warning("unreadable ticket for ${name}: ${ex.message}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_MESSAGE_EMPTY, 0, null)
        }
        if (name == 'evaluate') {
            // A plain evaluation skips validation and goes straight to the cache, which keeps the
            // ticket under its keyTicket.
            return CacheDataManager.evaluate(ticket)
        }
        Operation operation = OPERATIONS[name].newInstance(ticket: ticket)
        Integer code = operation.validation()
        // Any code other than OPERATION_OK is returned as the error answer, and the operation is
        // never evaluated.
        if (code != ResponseCodes.OPERATION_OK) {
            return EvaluationResponse.error(code, 0, ticket)
        }
        String reply = operation.evaluate()
        // Only a loyalty validation replaces the cached ticket, and only after it has been
        // evaluated.
        if (operation instanceof OperationLoyaltyvalidation) {
            // the limits and transaction limits it brought serve the ticket's later evaluations
            CacheDataManager.tickets[ticket.keyTicket] = operation.ticket
        }
        return reply
    }

    static Ticket toTicket(Map json) {
        // A missing offline or extendedResponse flag becomes false.
        Ticket ticket = new Ticket(keyTicket: json.keyTicket, offline: json.offline ?: false,
                originalTransaction: json.originalTransaction, extendedResponse: json.extendedResponse ?: false)
        json.items.each { Map it ->
            Item item = new Item(it)
            // Without a given unit price it is worked out from xprice and qty, for example 30 over
            // 3 gives 10; a zero quantity gives 0 rather than a division by zero.
            item.unitXPriceOriginal = item.unitXPriceOriginal ?: (item.qty ? item.xprice / item.qty : 0)
            // Items are keyed by sequence, so two items with the same sequence leave only the
            // later one.
            ticket.items[item.sequence] = item
        }
        if (json.customer) {
            // At most one customer is kept, at index 0, which is the one the black-list check
            // reads.
            ticket.customers[0] = new Customer(json.customer as Map)
        }
        json.loyaltycards.eachWithIndex { Map it, int i -> ticket.loyaltycards[i] = new Loyaltycard(it) }
        // Coupons, payments and events are kept as parsed, keyed by their position in the JSON
        // list.
        ['coupons', 'payments', 'events'].each { String list -> json[list].eachWithIndex { it, int i -> ticket[list][i] = it } }
        json.benefits.eachWithIndex { Map it, int i ->
            ticket.benefits[i] = new Benefit(id: it.id, type: it.type, amount: it.amount ?: 0,
                    seqItems: (it.seqItems ?: [:]).collectEntries { seq, qty -> [(seq as Integer): qty as Integer] })
        }
        return ticket
    }
}
