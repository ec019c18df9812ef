/*
 * An operation on one ticket: validation() says whether it may run, evaluate() answers its XML and
 * evaluateBase() the same answer as an EvaluationResponse.
 */
package engine.operation

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.xml.XmlUtil

import java.util.logging.Logger

abstract class Operation {
    private static final Logger timeLog = Logger.getLogger(Operation.name)

    Ticket ticket

    abstract String evaluate()

    abstract EvaluationResponse evaluateBase()

    Integer validation() {
        return ResponseCodes.OPERATION_OK
    }

    String formatResponse(String response) {
        return XmlUtil.serialize(response)
    }

    static long loggerTimeStart(String methodName) {
        timeLog.info("--> ${methodName}")
        return System.currentTimeMillis()
    }

    static void loggerTimeStop(String methodName, long startTime, String response = null) {
        timeLog.info("<-- ${methodName} ${System.currentTimeMillis() - startTime} ms${response ? ': ' + response : ''}")
    }
}
