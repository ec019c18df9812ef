package engine.response

import catalog.Ticket

class EvaluationResponse {
    int code
    String rawResponse
    EmbeddedResponse response

    /**
     * The XML answer for an error code, with the detail given.
     */
    static String error(int code, int detail, Ticket ticket) {
        ResponseXml r = new ResponseXml()
        r.setAck(code)
        r.setHeader([keyTicket: ticket?.keyTicket, detail: detail])
        return r.buildResponse()
    }
}
