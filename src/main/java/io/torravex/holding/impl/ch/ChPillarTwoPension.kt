/*
 * Declares an abstract Swiss Pillar 2 pension contract that requires an owner, registers itself as
 * a contract product type, and carries an optional end date and a capital withdrawal setting for
 * subclasses.
 */
package io.torravex.holding.impl.ch

import io.torravex.engine.SimDate
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

/**
 * Swiss Pillar 2 pension contract with its capital withdrawal setting
 */
abstract class ChPillarTwoPension(

    override val tag: String,
    override val owner: Person,
    override val taxCode: String? = null,
    override val endDate: SimDate? = null,
    open val capitalWithdrawal: Double,

    ) : HoldingBase(
    tag,
    owner,
    ProductType.CONTRACT,
    taxCode
), Contract {

    companion object {
        /**
         * Compo name string, kept apart from the capital compo names defined in
         * ChPillarTwoCapital.
         */
        const val ANNUITIZATION_PENSION_COMPO = "annuitizationPension"
    }
}
