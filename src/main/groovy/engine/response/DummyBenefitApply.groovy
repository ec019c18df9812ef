/*
 * A BenefitApply flagged dummy on construction, with natural ordering.
 */
package engine.response

import groovy.transform.Sortable

/**
 * Orders by seq; equal seq values fall back to xprice.
 */
@Sortable(includes = ['seq', 'xprice'])
class DummyBenefitApply extends BenefitApply implements Serializable {
	double xprice = 0
	Integer seq = 0

	DummyBenefitApply() {
		dummy = true
	}
}
