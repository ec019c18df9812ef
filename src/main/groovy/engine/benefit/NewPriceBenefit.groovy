/*
 * Applies a target price to the benefit's items, with the discount being the gap between their
 * extended price and that price. process first stores the total discount computed from the benefit
 * set, then runs the base processing. Per-item values come from the static proportional
 * calculation, which works per unit (qty or magnitude) or spreads the target across a running sum
 * of extended prices, and then checks accumulated limits and updates customer balances. For
 * externalAmount benefits, the target becomes the item's cheaper tier price once the quantity
 * reaches that tier.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

class NewPriceBenefit extends MonetaryBenefitBase {
		
	Double valueNum
	Double totalBenefit
	boolean externalAmount = false
	Map<Integer, Double> mdcQty = [:]
	
	private transient static final Logger log = Logger.getLogger(NewPriceBenefit.class.name)
	
	public NewPriceBenefit() {
		isProrrateable = true
		benefitType = 'NewPrice'
	}

	public void setNewprice (String newPrice) {
		value = newPrice
		// value keeps the raw string for the response, while valueNum holds the parsed number used
		// in all arithmetic; a non-numeric string fails here.
		valueNum = value.toDouble()
	}

	public List<BenefitApply> process(Ticket ticket) {
		totalBenefit = calculateDiscountValue(ticket)
		return super.process(ticket)
	}

	public void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket){
		// A staggered value on the apply replaces the configured price when it is set and
		// non-zero.
		calculateProportionalAppliedValue(benefitAppliedElement, item,  unit, benefitAppliedElement.staggeredValue ?: valueNum, xpToUse, xpSum, xpPartial, this, ticket)
	}
		
	public static void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, String unit, Double parValueNum, double xpToUse, double xpSum, double xpPartial, BenefitBase benefit, Ticket ticket){
		try {
			double valueNum = parValueNum

			// External amounts take the item's tiered unit price (tier 3 first, then tier 2) when it is cheaper
			if (benefit instanceof NewPriceBenefit && benefit.externalAmount) {
				if (StringUtils.isEmpty(unit)) {
					unit = item.magnitude == 0 ? 'qty' :'magnitude'
				}
  				// For example, xpToUse 30 for qty 3 gives a unit price of 10, so a tier-3 price of
  				// 8 is used only if the total quantity is at least qty3.
  				double unitPrice = item.magnitude == 0 ? (xpToUse / item.qty) :(xpToUse / item.magnitude)
				double totalItemQty = calculateTotalItemQty(benefit.getBenefitSet(ticket), item)

				// An mdcQty entry keyed by the item's sequence overrides the quantity summed from
				// the benefit set.
				if (benefit.getMdcQty().containsKey(item.sequence)) {
					totalItemQty = benefit.getMdcQty().get(item.sequence)
				}
						
				if (!(totalItemQty < item.qty3) && (item.unitprice3 < unitPrice) && !(item.qty3 <= 0) && !(item.unitprice3 <= 0)) {
					valueNum = item.unitprice3					
				} else if (!(totalItemQty < item.qty2) && (item.unitprice2 < unitPrice) && !(item.qty2 <= 0) && !(item.unitprice2 <= 0)) {
					valueNum = item.unitprice2
				} else {
					// With no qualifying tier, the apply is marked not to perform, and no value,
					// limit or balance is touched.
					benefitAppliedElement.performApply = false
					return	
				}
			}
			
			if (unit == 'qty') {
				double unitXPrice = (xpToUse / item.qty)
				// The discount is per unit times the quantity: xp 30, qty 3 and price 8 give (10 -
				// 8) * 3 = 6.
				benefitAppliedElement.value = (unitXPrice - valueNum) * item.qty
			} else if (unit == 'magnitude') {
				double unitXPrice = (xpToUse / item.magnitude)
				benefitAppliedElement.value = (unitXPrice - valueNum) * item.magnitude
			} else {
				// Subtracting the rounded share of the prior partial sum from that of the running
				// sum lets the rounded pieces add up. For example, valueNum 80, xpSum 100,
				// xpPartial 0 and xpToUse 40 give 40 * 0.2 - 0 = 8.
				benefitAppliedElement.value = Configuration.roundDecimal( (xpToUse + xpPartial) * (1 - valueNum / xpSum)) - Configuration.roundDecimal(xpPartial * (1 - valueNum / xpSum) )
			}
			
			benefit.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
			benefit.updateTicketCustomerBalances(benefitAppliedElement, ticket)
		} catch (Exception ex) {
			if (log.isLoggable(Level.SEVERE)) {
				log.severe("NewPriceBenefit.calculateProportionalAppliedValue: " + ex.getMessage())
			}
			
			// The exception is logged, then rethrown so the caller still sees the failure.
			throw ex
		}		
	}

	public double getTotalBenefit (Ticket ticket) {
		Double staggeredValue = this.getTotalBenefitStaggered(ticket)

		// A non-null, non-zero staggered total takes precedence over the configured price.
		return staggeredValue ?: valueNum
	}

	public Map responseArgs (Integer index, List<BenefitApply> benefitAppliedElements) {
		Map args = super.responseArgs(index, benefitAppliedElements)

		args.put "newPrice", Configuration.format(this.value.toDouble())

		// Only an empty-string unit is left out; a null unit still passes this check.
		if (this.unit != '') {
			args.put("unit",this.unit)
		}
	
		return args
	}

	protected double calculateDiscountValue(Ticket ticket){
		Double itemAmount = this.getBenefitSet(ticket).sum(0){ Item item -> item.xprice } as Double

		// For example, items summing to 100 with a target of 80 give 20; when the target is not
		// below the sum, the whole item amount is returned.
		return valueNum < itemAmount ? (itemAmount - valueNum) : itemAmount
	}
	
	static double calculateTotalItemQty(Collection<Item> items, Item item) {
		// Total quantity of the item's code across the benefit set
		Map res = items?.findAll{ it.code == item.code }?.groupBy{ it.code }?.collectEntries{ key, val -> [key, val.sum{ it.qty } as Double] }
				
		// A null or empty benefit set, or no item with the same code, falls back to this item's
		// own quantity.
		if (!res) {
			return item.qty
		}
		
		return res.get(item.code)		
	}
}
