/*
 * Marks benefits as monetary and adds a display label for the proration method to the response
 * arguments. It also flags a benefit as invalid for a ticket when the benefit names a balance key
 * and either no customer is found for the ticket or the customer lacks that key.
 */
package engine.benefit

import catalog.Customer
import catalog.Ticket

import engine.response.BenefitApply

import helpers.TicketHelper

import java.util.logging.Level

import org.apache.commons.lang.StringUtils

abstract class MonetaryBenefitBase extends BenefitBase {
	
	static Map<String, String> prorationMethodsRenames = [
		'most-expensive-first' : 'MORE EXPENSIVE FIRST',
		'cheapest-first' : 'LESS EXPENSIVE FIRST',
		'proportional' : 'PROPORTIONAL'
	]
	
	@Override
	public Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
		Map ret = super.responseArgs(index, benefitAppliedElements)

		// A proration method that is missing from the rename map puts null here.
		ret['prorationMethod'] = prorationMethodsRenames[prorationMethod]

		return ret
	}

	@Override
	public boolean isMonetary() {
		return true
	}
	
	@Override
	public boolean isInvalidBalance(Ticket ticket) {
		String balanceKey = this.additionalAttributes['balance']

		if (StringUtils.isBlank(balanceKey)) return false

		// Tickets flagged to ignore balances are never rejected for balance reasons, even when the
		// benefit names a key.
		if (ticket.ignoreBalances) return false

		Customer customer = TicketHelper.getCustomer(ticket.getKeyTicket())

		if (!customer) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("benefit :" + benefitNumber + " NOT apply because has balance: " + balanceKey + " but Has no customer")
			}

			return true
		}

		return ! customer.containsBalanceKey(balanceKey)
	}
}
