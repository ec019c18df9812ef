/*
 * Finishes a ticket by sending a total evaluation to the console and turning the reply into a
 * response. remoteEvaluation prefers the cached copy of the ticket and builds a finish transaction
 * from it plus the collection evaluation. It then sends that transaction to the console, or saves
 * it when the ticket is offline. In compatibility mode it also appends a local standard evaluation
 * to the reply's XML. The three evaluate methods wrap that call and differ only in the form of
 * their output. Any exception becomes a LOYALTY_ERROR response built from whichever ticket the
 * field holds by then.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log
import groovy.xml.XmlUtil

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationFinish extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try {
            // The console string goes through formatResponse, so this variant returns text rather
            // than a response object.
            return formatResponse(remoteEvaluation())
        } catch (Exception ex) {
            log.severe("<--processFinish:Error: " + ex.getMessage())
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            log.severe("<--OperationFinish:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    EvaluationResponse evaluateCommonAndBase() {
        try {
            String remoteEvaluationResult = remoteEvaluation()
            EvaluationResponse er = ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluationResult)
            // Unlike evaluateBase, this keeps the unparsed console string on the response next to
            // the parsed result.
            er.setRawResponse(remoteEvaluationResult)
            return er
        } catch (Exception ex) {
            log.severe("<--OperationFinish:error: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Call the console to perform total evaluation of the ticket.<br/>
     * This method can lead to an error, but do not handle it. Error handling have to be
     * implemented by callers.
     * @return the console response
     * @throws Exception in case of errors
     */
    String remoteEvaluation() {
        final String METHODNAME = "OperationFinish:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) {
            startTime = Operation.loggerTimeStart(METHODNAME)
        }     
        List optionalApplies = CacheDataManager.evaluateAsCollection(ticket)
        def at = CacheDataManager.getTickets().get(ticket.getKeyTicket())
        // prefer the cached ticket when one exists
        this.ticket = at ? at : this.ticket
        String standardEvaluation = null
        if(Configuration.isCompatibilityMode()) {
            // The change to forceParticipants is made on a clone, so it never reaches the ticket
            // that is sent or saved below.
            Ticket t2 = this.ticket.cloneTicket()
            t2.forceParticipants = true
            standardEvaluation = CacheDataManager.evaluate(t2)
        }
        
        Transaction transaction = TransactionFactory.makeTransactionFinish(this.ticket, optionalApplies)
        JsonBuilder builder = new JsonBuilder(transaction)
        String res = null
        
        if(this.ticket.isOffline()) {
            res = saveOfflineTransaction(transaction, builder, "TOTAL", this.ticket)
        } else {
            res = sendMessageToConsole(builder.toString(), "total", this.ticket)
        }
        
        // This also applies to the offline result, so whatever saveOfflineTransaction returns must
        // parse as XML here.
        if(Configuration.isCompatibilityMode()) {
            res = mergeXMLs(res, standardEvaluation)
        }

        if (log.isLoggable(Level.INFO)) {
            Operation.loggerTimeStop(METHODNAME, startTime, res)
        }
        res
    }

    // appends the children of xmlEval's root to xmlLoyalty's root
    String mergeXMLs(String xmlLoyalty, String xmlEval) {
        Node x = new XmlParser().parseText(xmlLoyalty)    
        Node y = new XmlParser().parseText(xmlEval) 
        // Only the children move, and xmlEval's root element is dropped, for example <a><x/></a>
        // plus <b><y/></b> gives <a><x/><y/></a>.
        x.children().addAll(y.children())
        XmlUtil.serialize(x)
    }
}
