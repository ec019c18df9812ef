/*
 * Voids an earlier sale or payment: remoteEvaluation checks the ticket's original-transaction
 * reference, builds a return-finish transaction, and either saves it offline or sends it to the
 * console. evaluate and evaluateBase both call it and turn any exception into a LOYALTY_ERROR
 * response, as a string or as an object.
 */
package engine.operation

import cache.CacheDataManager

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

/**
 *  ⇙⇘ REVERSAL ( back ) TRANSACTION⇖⇗ 
 * user quiere reaizar un void de una venta/pago pasada
 */
@Log
class OperationReturnfinish extends Operation implements ConsoleInteraction {

	@Override
	public String evaluate(){
		try{
			return formatResponse(remoteEvaluation())
		}catch(Exception ex){
			log.severe("<--processReturnFinish:Error: ${ex.message}")
			return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR,0,ticket)
		}
	}

	@Override
	public EvaluationResponse evaluateBase(){
		//DEVOLVER EVALUATION RESPONSE (objeto)
		try{
			return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
		}catch(Exception ex){
			log.severe("<--processReturnFinish:Error: ${ex.message}")
			return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
		}

	}

	public String remoteEvaluation(){
		final String METHODNAME = "OperationReturnFinish:remoteEvaluation"
		long startTime = 0
		// startTime stays 0 when INFO is off, and every exit checks the same level again, so
		// loggerTimeStop runs only when the timer was started.
		if( log.isLoggable( Level.INFO ) ) startTime = loggerTimeStart (METHODNAME)

		//originaltransaction debe contener "_" o ser "0"
		if( !(ticket.originalTransaction !="" && ticket.originalTransaction.contains("_") ) && ticket.originalTransaction != '0'){
			log.severe("<--${METHODNAME}:Error: propiedad originaltransaction inválida")
			String evaluationResponseError = EvaluationResponse.error(ResponseCodes.LOYALTY_NOT_ORIGINAL_TRANSACTION,0,ticket)
			if( log.isLoggable( Level.INFO ) ){
				loggerTimeStop(METHODNAME,startTime)
			}
			return evaluationResponseError
		}

		// Applies are evaluated against the incoming ticket, before it is swapped for the cached
		// copy below.
		List optionalApplies = CacheDataManager.evaluateAsCollection(ticket)

		def at = CacheDataManager.tickets[ticket.keyTicket]
		// Keeps the incoming ticket when the cache has no entry for its keyTicket; the transaction
		// is built from whichever ticket is chosen here.
		this.ticket = at ? at : ticket

		Transaction transaction = TransactionFactory.makeTransactionReturnFinish(ticket, optionalApplies)
		JsonBuilder builder = new JsonBuilder(transaction)

		String response = null
		// Offline tickets go to saveOfflineTransaction under VOIDTOTAL instead of being sent to
		// the console as voidTotal; either call's string is returned.
		if (ticket.offline){
			response = saveOfflineTransaction(transaction, builder,"VOIDTOTAL",ticket)
		}else{
			response = sendMessageToConsole(builder.toString() ,"voidTotal", ticket)
		}

		if( log.isLoggable( Level.INFO ) ){
			loggerTimeStop(METHODNAME,startTime)
		}
		return response

	}

}
