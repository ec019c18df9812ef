/*
 * Holds a ticket's fixed-amount external benefit for its evaluation helper.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit

class ExternalBenefitDesc {
    Benefit benefit
}
