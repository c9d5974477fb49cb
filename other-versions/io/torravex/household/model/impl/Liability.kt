/*
 * Represents a liability as a Valuable of product type LIABILITY and turns its optional interest
 * rate into at most one interest component, always with PAYOUT allocation and valued from the
 * position's end-of-year balance.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Valuable
import io.torravex.household.model.enums.ProductType
import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.ValueProviders
import io.torravex.pos.model.impl.InterestCompo

data class Liability(
    override val tag: String,
    override val reconBalance: Double,
    val interestRate: Double? = 0.0
) : Valuable {
    override val productType = ProductType.LIABILITY

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        // Null and 0.0 both mean no interest, so with the default rate createCompos returns an
        // empty list.
        if (interestRate != null && interestRate != 0.0)
            compos.add(InterestCompo(
                pos,
                "interest",
                ValueProviders.eoyBalance(pos),
                ValueProviders.constValue(interestRate),
                RevenueAllocation.PAYOUT
            ))

        return compos
    }
}
