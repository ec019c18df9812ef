/*
 * Holds the loyalty cards from a console reply, set on an embedded response. The list starts
 * empty, not null.
 */
package engine.response

import catalog.Loyaltycard

class ResponseLoyalty {
    List<Loyaltycard> loyaltycards = []
}
