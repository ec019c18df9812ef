/*
 * Writes the response that ResponseEmbedded builds as an XML document.
 */
package engine.response

import groovy.xml.MarkupBuilder

class ResponseXml extends ResponseEmbedded {

    @Override
    Object buildResponse() {
        StringWriter writer = new StringWriter()
        new MarkupBuilder(writer).response {
            // setAck and setHeader make ack and header properties of this class, so the builder is named
            delegate.ack(er.ack)
            // Header attributes come from the header object's properties. Groovy's class property
            // and null values are dropped, so a missing transaction writes no attribute.
            delegate.header(er.header.properties.findAll { it.key != 'class' && it.value != null })
            er.options.each { EmbeddedResponse.EROption o ->
                option {
                    o.promos.each { EmbeddedResponse.ERPromo p ->
                        promo(nro: p.nro, name: p.name, relevance: p.relevance, totalDiscount: p.totalDiscount, recovery: p.recovery) {
                            // Each participant's own attributes are added after type, so an
                            // attribute named type would replace it.
                            p.conditionParticipants.each { participant([type: it.type] + it.attributes) }
                            p.benefits.each { EmbeddedResponse.ERBenefit b ->
                                benefit(b.attributes) {
                                    b.applies.each { a -> apply(seq: a.seq, group: a.group, qty: a.qty, xprice: a.xprice, value: a.value, points: a.points) }
                                }
                            }
                        }
                    }
                }
            }
            // These three blocks are written only when their data is non-empty. An empty list or a
            // null writes no element at all.
            if (er.limitBalances) limits { er.limitBalances.each { limit(it) } }
            if (er.loyalty) loyaltycards { er.loyalty.loyaltycards.each { loyaltycard(id: it.id, type: it.type, trxLimit: it.trxLimit) } }
            // lastUpdate is written as epoch milliseconds.
            if (er.prices) prices(lastUpdate: er.prices.lastUpdate.time) {
                er.prices.items.each { item(seq: it.sequence, code: it.code, qty: it.qty, xprice: it.xprice) }
            }
        }
        return writer.toString()
    }
}
