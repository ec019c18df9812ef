/*
 * A serializable tier of a staggered benefit: a numbered min/max range with an apply value and
 * unit mode, exportable as a string map. Static helpers cap a benefit value against the ticket's
 * limit balances for that benefit number, passing the running value through calculateLimit for
 * each non-count limit.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import groovy.transform.ToString

@ToString // static fields are never part of the string
class StaggeredStep implements Serializable {

	static String APPLY_TO_ALL = "na"
	static String APPLY_QTY = "qty"
	static String APPLY_MAGNITUDE = "magnitude"

	String nro
	String forEachUnit = "qty" //Possible values are na, qty[default], magnitude
	Double min
	Double max
	Double applyValue

	public Map<String, String> toMap() {
		return [id:this.nro, min:this.min.toString(), max:this.max.toString(), value:this.applyValue.toString(), unit:this.forEachUnit]
	}

	public boolean isOnRange(double value) {
		// Both bounds are inclusive.
		if((value>=min) && (value<=max)) return true
		return false
	}

	static double adjustValueIfLimited(double benefitValue, BenefitBase benefit, Ticket ticket) {
		Double toApplyValue = benefitValue
		Set limitStatuses = ticket.limitBalances.get(benefit.benefitNumber)
		// Count type limits don't restrict the value
		limitStatuses.each {LimitStatus lsm ->
			if ((lsm == null) || (lsm.limitType in CacheDataManager.countTypeLimits)) return null
			// Each limit receives the value already reduced by earlier limits.
			toApplyValue = calculateLimit(lsm, toApplyValue)
		}
		return toApplyValue
	}

	static double calculateLimit(LimitStatus lsm, double value) {
		double toApplyValue = value
		// Other limit types return the value unchanged.
		if (lsm.limitType in [CacheDataManager.LIMITTYPE_CODE_AMOUNT_MONEY, CacheDataManager.LIMITTYPE_CODE_QUANTITY_PRODUCTS_BENEFITED]) {
			if (Configuration.useExactLimitValue) {
				double totalValue = lsm.currentValue + toApplyValue
				if (totalValue > lsm.maxValue) {
					double remainingValue = lsm.maxValue - lsm.currentValue
					// Exact mode trims to the remaining capacity: current 80, max 100, value 30
					// gives 20; a used-up limit gives 0.
					toApplyValue = remainingValue <= 0 ? 0 : remainingValue
				}
			} else {
				double totalValue = lsm.currentValue + toApplyValue
				// Without exact mode, an overflowing value drops to zero: 80 + 30 > 100 gives 0.
				if (totalValue > lsm.maxValue) toApplyValue = 0
			}
		}
		return toApplyValue
	}
}
