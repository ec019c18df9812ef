/*
 * Stand-in for the console that the engine talks to: it keeps the loyalty cards and limits of
 * console-data.json and the transactions finished against it, in memory. POST /loyaltyValidation
 * answers the cards of the ticket's customer and cards, /total records a finish, /voidTotal voids
 * a recorded finish and /limits answers a customer's usage of each limit.
 * Start: groovy Console [port, default 8091] [data file, default stubs/console-data.json]
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

class Console {
    Map data
    // finished transactions by id, with whether they were voided
    Map<String, Map> totals = [:]

    static void main(String[] args) {
        new Console(data: new JsonSlurper().parse(new File(args.length > 1 ? args[1] : 'stubs/console-data.json')) as Map)
                .start(args ? args[0] as int : 8091)
    }

    HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { HttpExchange exchange ->
            Map request = new JsonSlurper().parse(exchange.requestBody) as Map
            List reply = answer(exchange.requestURI.path.substring(1), request)
            byte[] bytes = reply[1].toString().getBytes('UTF-8')
            exchange.sendResponseHeaders(reply[0] as int, bytes.length)
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        return server
    }

    /** The HTTP status and the XML reply for a request. */
    synchronized List answer(String type, Map request) {
        switch (type) {
            case 'loyaltyValidation':
                Map cards = data.cards.findAll { id, card -> (request.customer && card.customer == request.customer) || id in request.loyaltycards }
                return [200, xml { loyaltycards { cards.each { id, card -> loyaltycard(id: id, type: card.type, trxLimit: card.trxLimit) } } }]
            case 'total':
                totals[request.id] = request + [voided: false]
                return [200, xml { transaction(request.id) }]
            case 'voidTotal':
                Map original = totals[request.originalTransaction]
                if (!original || original.voided) {
                    return [409, xml(3) { transaction(request.originalTransaction) }]
                }
                original.voided = true
                return [200, xml { transaction(request.id) }]
            case 'limits':
                List<Map> used = totals.values().findAll { !it.voided && it.customer == request.customer } as List
                return [200, xml { limits { data.limits.each { benefit, limits -> limits.each { Map l ->
                    limit(benefit: benefit, type: l.type, current: usage(used, benefit, l.type), max: l.max) } } } }]
            default:
                return [404, xml(1) {}]
        }
    }

    static double usage(List<Map> totals, String benefit, String type) {
        List<Map> applies = totals.collectMany { it.benefits.findAll { it.benefit == benefit } }
        switch (type) {
            case 'AMOUNT_MONEY': return applies.sum(0) { it.value } as double
            case 'QUANTITY_PRODUCTS_BENEFITED': return applies.sum(0) { it.qty } as double
            default: return totals.count { it.benefits.any { it.benefit == benefit } }
        }
    }

    static String xml(int ack = 0, Closure body) {
        StringWriter writer = new StringWriter()
        new MarkupBuilder(writer).response {
            delegate.ack(ack)
            body.delegate = delegate
            body()
        }
        return writer.toString()
    }
}
