/*
 * Drives the engine's HTTP jobs end to end. The Console class is started on a free port with the
 * stubs data. Configuration is then pointed at it and at a temporary offline folder, and only
 * after that is the engine started. Each test POSTs a JSON ticket and reads the XML reply. The
 * Console keeps finished transactions for the whole class, so every test uses its own ticket keys.
 */
package engine

import cache.CacheDataManager
import cache.Configuration

import com.sun.net.httpserver.HttpServer

import groovy.json.JsonSlurper

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*

/** Each job through the engine's HTTP service, with the console stand-in started in-process. */
class JobsTest {
    static HttpServer engine, console
    static File offline = File.createTempDir()

    @BeforeClass
    static void start() {
        // Port 0 lets the system pick the port; the bound port is then read back for the console
        // URL.
        console = new Console(data: new JsonSlurper().parse(new File('stubs/console-data.json')) as Map).start(0)
        Configuration.consoleUrl = "http://localhost:${console.address.port}"
        Configuration.offlineFolder = offline.path
        engine = EngineServer.start(0)
    }

    @AfterClass
    static void stop() {
        engine.stop(0)
        console.stop(0)
    }

    static String post(String path, String body) {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:${engine.address.port}/${path}").openConnection()
        c.requestMethod = 'POST'
        c.doOutput = true
        c.outputStream.withWriter { it << body }
        // A non-200 status is returned as its number in text, because such a reply may have no XML
        // to parse.
        return c.responseCode == 200 ? c.inputStream.text : "${c.responseCode}"
    }

    static def xml(String path, String body) {
        return new XmlSlurper().parseText(post(path, body))
    }

    static String ticket(String key, String more = '') {
        // Builds a ticket for customer C1 with three units of code W across items 1 and 2, and one
        // item of code X. The text in more goes before the closing brace, so it must start with a
        // comma.
        return """{"keyTicket":"${key}","customer":{"id":"C1"},"items":[{"sequence":1,"code":"W","qty":2,"xprice":4},
            {"sequence":2,"code":"W","qty":1,"xprice":2},{"sequence":3,"code":"X","qty":1,"xprice":3}]${more}}"""
    }

    @Test
    void evaluateAnswersThePromotionsAndTheNewPrices() {
        def reply = xml('evaluate', ticket('E1', ',"benefits":[{"id":"b","type":"porc","amount":10}]'))
        // Bread (promotion 2) is absent because no item has code B.
        assertEquals(['1', '3'], reply.option.promo*.@nro*.text())
        // three units of water take the second tier, 1.50 a unit
        assertEquals([3.0d, 1.5d, 3.0d], reply.prices.item*.@xprice*.toDouble())
        // The 10% external benefit works on the prices that step 1 left: 3.0 × 0.1 = 0.3, 1.5 ×
        // 0.1 = 0.15, and 3.0 × 0.1 = 0.3 for the untouched X item.
        assertEquals([0.3d, 0.15d, 0.3d], reply.option.promo[1].benefit.apply*.@value*.toDouble())
    }

    @Test
    void unreadableTicketsAndUnknownPathsAnswerErrors() {
        // An empty body and malformed JSON both answer ack 2. An unknown path answers HTTP 404.
        assertEquals('2', xml('evaluate', '').ack.text())
        assertEquals('2', xml('finish', '{bad').ack.text())
        assertEquals('404', post('nothing', '{}'))
    }

    @Test
    void loyaltyValidationAnswersTheCustomersCards() {
        def reply = xml('loyaltyvalidation', ticket('L1'))
        assertEquals(['L100', 'L200'], reply.loyaltycards.loyaltycard*.@id*.text())
        // The validation stores each card's trxLimit by card type on the cached ticket.
        assertEquals([GOLD: 500d, FUEL: 80d], CacheDataManager.tickets['L1'].trxLimits)
        // Customer C9 has no cards, and a ticket with no customer answers ack 2.
        assertEquals(0, xml('loyaltyvalidation', '{"keyTicket":"L2","customer":{"id":"C9"}}').loyaltycards.loyaltycard.size())
        assertEquals('2', xml('loyaltyvalidation', '{"keyTicket":"L3"}').ack.text())
    }

    @Test
    void aFinishIsReturnedOnce() {
        // The transaction id starts with the ticket key and an underscore.
        String transaction = xml('finish', ticket('F1')).transaction.text()
        assertTrue(transaction.startsWith('F1_'))
        String back = ticket('R1', ",\"originalTransaction\":\"${transaction}\"")
        // The first return voids the finish. The second finds it already voided; the Console
        // refuses it, and the engine reports ack 1.
        assertEquals('0', xml('returnfinish', back).ack.text())
        assertEquals('1', xml('returnfinish', back).ack.text())
        // An original transaction that the Console never recorded is refused in the same way.
        assertEquals('1', xml('returnfinish', ticket('R2', ',"originalTransaction":"F9_1"')).ack.text())
        // "0" passes the engine's check and is refused by the console; anything else without "_" is not
        assertEquals('1', xml('returnfinish', ticket('R3', ',"originalTransaction":"0"')).ack.text())
        // An original transaction with no underscore is stopped by the engine itself with ack 3,
        // before it reaches the Console.
        assertEquals('3', xml('returnfinish', ticket('R4', ',"originalTransaction":"123"')).ack.text())
        assertEquals('1', xml('returnfinish', ticket('R5')).ack.text())
    }

    @Test
    void anOfflineFinishIsWrittenToTheOfflineFolder() {
        String transaction = xml('finish', ticket('O1', ',"offline":true')).transaction.text()
        // An offline finish is saved as TOTAL_ followed by its transaction id and .json.
        File saved = new File(offline, "TOTAL_${transaction}.json")
        assertEquals('O1', new JsonSlurper().parse(saved).keyTicket)
    }

    @Test
    void aConsoleThatCannotBeReachedGivesALoyaltyError() {
        String url = Configuration.consoleUrl
        // Nothing listens on port 1. The finally block restores the URL so later tests still reach
        // the Console.
        Configuration.consoleUrl = 'http://localhost:1'
        try {
            assertEquals('1', xml('finish', ticket('D1')).ack.text())
        } finally {
            Configuration.consoleUrl = url
        }
    }

    @Test
    void theConsolesLimitsTrimAndThenStopALimitedBenefit() {
        // Four breads at 7 each are priced at 5 each by promotion 2, giving 4 × 2 = 8 of discount
        // against benefit 2.
        String bread = '"customer":{"id":"C5"},"items":[{"sequence":1,"code":"B","qty":4,"xprice":28}]'
        xml('finish', "{\"keyTicket\":\"B1\",${bread}}")
        // 8 of the 10 allowed is used, so the next loyalty validation leaves 2 for the same bread
        xml('loyaltyvalidation', "{\"keyTicket\":\"B2\",${bread}}")
        def reply = xml('evaluate', "{\"keyTicket\":\"B2\",${bread}}")
        // The evaluation reuses key B2, so it sees the balances that the validation fetched. Its
        // discount is trimmed to the 2 that remain.
        assertEquals(2d, reply.option.promo.benefit.apply.@value.toDouble(), 0.001)
        assertEquals(['8.0', '10.0'], reply.limits.limit.find { it.@type == 'AMOUNT_MONEY' }.with { [it.@current.text(), it.@max.text()] })
        // A second finish brings the usage to 10 of 10. The next validation then blocks benefit 2,
        // and B3 gets no promotion.
        xml('finish', "{\"keyTicket\":\"B2\",${bread}}")
        xml('loyaltyvalidation', "{\"keyTicket\":\"B3\",${bread}}")
        assertEquals(0, xml('evaluate', "{\"keyTicket\":\"B3\",${bread}}").option.promo.size())
    }
}
