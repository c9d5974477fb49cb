/*
 * Represents a money account whose credit and debit interest rates each become a separate interest
 * component, both sharing the account's one revenue allocation. The credit component reads the
 * position's end-of-year credit balance and the debit component its end-of-year debit balance, so
 * each rate applies to its own side of the balance.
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

data class MoneyAccount(
    override val tag: String,
    override val reconBalance: Double = 0.0,
    val creditInterestRate: Double? = 0.0,
    val debitInterestRate: Double? = 0.0,
    val revenueAllocation : RevenueAllocation = RevenueAllocation.REINVESTMENT
) : Valuable {
    override val productType = ProductType.VALUABLE

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        // The two rates are checked independently: with both set, the list holds credit then
        // debit; with neither, it is empty.
        if (creditInterestRate != null && creditInterestRate != 0.0)
            compos.add(InterestCompo(
                pos,
                "creditInterest",
                ValueProviders.eoyCreditBalance(pos),
                ValueProviders.constValue(creditInterestRate),
                revenueAllocation
            ))

        if (debitInterestRate != null && debitInterestRate != 0.0)
            compos.add(InterestCompo(
                pos,
                "debitInterest",
                ValueProviders.eoyDebitBalance(pos),
                ValueProviders.constValue(debitInterestRate),
                revenueAllocation
            ))

        return compos
    }
}
