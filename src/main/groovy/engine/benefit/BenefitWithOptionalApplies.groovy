/*
 * Runs the base benefit processing and, when that yields no applies, adds one zero-valued
 * placeholder apply tied to this benefit. A limited benefit that is blacklisted for the ticket, or
 * whose performApply is off, skips this and may return an empty list.
 */
package engine.benefit

import cache.CacheDataManager

import catalog.Ticket

import engine.response.BenefitApply
import engine.response.DummyBenefitApply

import java.util.logging.Logger

abstract class BenefitWithOptionalApplies extends BenefitBase {
	private transient static final Logger log = Logger.getLogger(BenefitWithOptionalApplies.class.name)

    @Override
    List<BenefitApply> process(Ticket ticket) {
		List ret = super.process ticket

		if (hasLimit && CacheDataManager.benefitIsOnBlackList(this.benefitNumber, ticket))
    		return ret

        if (hasLimit && !this.performApply)
            return ret

        // Without any apply, a zero-valued placeholder apply keeps the benefit in the response
        if (ret.empty) {
            DummyBenefitApply apply = new DummyBenefitApply()

            apply.value = 0
            apply.xprice = 0

            // A fresh random group id gives each placeholder its own group.
            apply.group = UUID.randomUUID().toString()

            apply.seq = 0
            apply.qty = 0
            apply.magnitude = 0

            apply.benefit = this

            ret << apply
        }

        return ret
    }
}
