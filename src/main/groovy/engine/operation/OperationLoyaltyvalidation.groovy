/*
 * Handles loyalty validation by sending the ticket's loyalty transaction to the host console and
 * turning the console reply into a response. The three entry points, evaluate, evaluateBase and
 * evaluateCommonAndBase, all call remoteEvaluation and differ only in the response shape they
 * build; each turns any exception into a LOYALTY_ERROR response. Before contacting the console,
 * remoteEvaluation may refresh customer limits through ProcessorAsyncBlackList, either on the
 * calling thread or on a background thread. It then copies each card's transaction limit from the
 * reply into the ticket's trxLimits map. validation rejects a request carrying nothing to
 * validate.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Loyaltycard
import catalog.Ticket
import catalog.base.LoyaltycardBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder

import java.util.logging.Level
import java.util.logging.Logger

import maps.MapBase

import transactions.ProcessorAsyncBlackList
import transactions.model.Transaction
import transactions.model.TransactionFactory

/**
 * Class Operation loyalty validation. Make host console request and response
 */
class OperationLoyaltyvalidation extends Operation implements ConsoleInteraction {
    /**
     * When true, the customer-limit fetch runs on the calling thread even if the configuration
     * does not ask for a synchronous fetch.
     */
    boolean limitSync = false

    private static final transient Logger log = Logger.getLogger(OperationLoyaltyvalidation.class.getName())
    /**
     * Method evaluate. Makes data processing
     */
    @Override
    String evaluate() {
        try {

            return formatResponse(remoteEvaluation())
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) { log.severe("Error en _loyaltyvalidation: ${ex.getMessage()}") }
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR,0,ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) { log.severe("Error en _loyaltyvalidation: ${ex.getMessage()}") }
            return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
        }
    }

    EvaluationResponse evaluateCommonAndBase() {
        try {
            String remoteEvaluationResult = remoteEvaluation()
            EvaluationResponse er = ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluationResult)
            // Keeps the unparsed console string on the response as well, for callers that need the
            // raw reply.
            er.setRawResponse(remoteEvaluationResult)
            return er
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) { log.severe("<--OperationFinish:error: ${ex.getMessage()}")}
            return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
        }

    }

    /**
     * Method remoteEvaluation. Sends the loyalty validation to the console and stores the transaction limits
     */
    String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyValidation:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) { startTime = Operation.loggerTimeStart(METHODNAME) }
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyValidation(this.getTicket())
        MapBase t = CacheDataManager.getTicketMap(ticket)
        // The limit fetch runs only when the ticket's map uses limits, there is at least one
        // customer, and the first customer's id is not '-'.
        if(t?.isMapUseLimits() && ticket?.getCustomers()?.size() > 0 && ticket?.getCustomers()?.get(0)?.getId() != '-') {
            // In synchronous mode the limit fetch finishes before the console request is sent. The
            // background thread gives no such ordering, so its limits may land after the reply has
            // been processed.
            if(limitSync || Configuration.isFetchLimitsSync())
            {
                ProcessorAsyncBlackList p = new ProcessorAsyncBlackList()
                p.ticket = ticket
                p.onlyCustomer = true
                p.run()

            }else{
                        // fetch the limits in the background
                        Thread.start {
                            ProcessorAsyncBlackList p = new ProcessorAsyncBlackList()
                            p.ticket = ticket
                            p.onlyCustomer = true
                            p.run()
                        }
            }

        }

        // The transaction is serialized to JSON and sent as a 'loyaltyValidation' message. The
        // reply string is returned unchanged by this method.
        String consoleResponse = this.sendMessageToConsole(new JsonBuilder(transaction).toString(), 'loyaltyValidation', this.getTicket())
        ArrayList<Loyaltycard> fullLoyalties
        // A null parse result skips limit storage. Limits are keyed by card type, so if two cards
        // share a type, the later card's limit overwrites the earlier one.
        if ((fullLoyalties = LoyaltycardBase.createFromXmlConsoleResponse(consoleResponse)) != null) {
            fullLoyalties.each { Loyaltycard loyaltyCard ->
                this.getTicket().getTrxLimits().put(loyaltyCard.getType(), loyaltyCard.getTrxLimit())
            }
        }
        if (log.isLoggable(Level.INFO)) { loggerTimeStop(METHODNAME, startTime) }
        consoleResponse
    }

    /**
     * Method validation. Validate request
     * @return Response code from ResponseCodes
     */
    Integer validation() {
        log.info("Se valida que el cuerpo del mensaje no este vacio en LoyaltyValidation")
        // All four conditions must hold to reject the request. For example, a ticket with a single
        // coupon and nothing else passes, and so does an empty ticket that asks for an extended
        // response.
        if ((this.getTicket().getLoyaltycards().values().size() == 0) && (this.getTicket().getCoupons().values().size() == 0) && (this.getTicket().getCustomers().values().size() == 0) && !this.getTicket().isExtendedResponse()) {
            return ResponseCodes.LOYALTY_MESSAGE_EMPTY
        }
        return ResponseCodes.OPERATION_OK
    }
}
