/*
 * Holds a ticket's percentage external benefit for its evaluation helper.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit

class ExternalBenefitPorc {
    Benefit benefit
}
