/*
 * Represents a liability holding: tag, owner, tax code and reconciled balance go to ValuableBase
 * under product type LIABILITY, and the class supplies its own compos. Its single possible compo
 * is an InterestCompo whose rate is wrapped as a constant timeseries. By default that compo uses
 * yearly periodicity and disburse utilisation.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.impl.InterestCompo
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.env.Timeseries
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person

data class Liability(
    override val tag: String,
    override val owner: Person? = null,
    override val taxCode: String? = null,
    override val reconBalance: Double,
    val interestRate: Double,
    val interestPeriodicity: Periodicity = DEFAULT_INTEREST_PERIODICITY,
    val interestUtilisation: FundsUtilisation = DEFAULT_INTEREST_UTILISATION,
)
    : ValuableBase(
    tag = tag,
    owner = owner,
    productType = ProductType.LIABILITY,
    reconBalance = reconBalance,
    taxCode = taxCode) {

    init {
        generateTrace()
    }

    companion object {
        val DEFAULT_INTEREST_PERIODICITY = Periodicity.YEARLY
        val DEFAULT_INTEREST_UTILISATION = FundsUtilisation.DISBURSE
    }

    override fun createCompos() = mutableListOf<FinancialCompo>().apply {
        // An interest rate of exactly 0.0 returns an empty list, so a zero-interest liability
        // carries no interest compo at all.
        if (interestRate != 0.0)
            add(InterestCompo(
                holding = this@Liability,
                interestRate = Timeseries.constValue(interestRate),
                interestPeriodicity = interestPeriodicity,
                fundsUtilisation = interestUtilisation,
            ))
    }
}
