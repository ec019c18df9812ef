/*
 * Answer codes, where zero lets an operation run and the others are errors.
 */
package engine.response

class ResponseCodes {
    static final int OPERATION_OK = 0
    static final int LOYALTY_ERROR = 1
    static final int LOYALTY_MESSAGE_EMPTY = 2
    static final int LOYALTY_NOT_ORIGINAL_TRANSACTION = 3
}
