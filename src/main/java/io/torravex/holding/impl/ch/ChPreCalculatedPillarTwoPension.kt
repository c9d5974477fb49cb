/*
 * Turns a given annual pension amount into a monthly annuity cashflow for its owner. The
 * constructor stores that amount and the share taken as capital, and createCompos later yields at
 * most one incoming CashflowCompo that runs from startDate to endDate and is scaled by the share
 * not withdrawn.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.household.Person

data class ChPreCalculatedPillarTwoPension(
        override val tag: String,
        override val owner: Person,
        override val taxCode: String? = null,
        override val startDate: SimDate, // represents Retirement Date
        override val endDate: SimDate? = null, // represents Death Date
        val annualRetirementPension: Double,
        override val capitalWithdrawal: Double = 0.0
) : ChPillarTwoPension(tag, owner, taxCode, endDate, capitalWithdrawal) {
    init {
        validateInputs()
    }

    private fun validateInputs() {

    }

    override fun createCompos(): List<FinancialCompo> {
        val compos = mutableListOf<FinancialCompo>()
        // the share not taken as a lump sum is paid out as a monthly annuity
        if (capitalWithdrawal != 1.0) {
            // capitalWithdrawal acts as a fraction: with 0.25 and an annual pension of 48000, each
            // month brings (1 - 0.25) * 48000 / 12 = 3000.
            compos += CashflowCompo(
                    this,
                    ANNUITIZATION_PENSION_COMPO,
                    FundsUtilisation.DISBURSE,
                    amount = ValueProviders.constValue((1 - capitalWithdrawal) * annualRetirementPension / 12),
                    direction = FlowDirection.INCOMING,
                    periodicity = Periodicity.MONTHLY,
                    startDate = startDate,
                    endDate = endDate
            )
        }
        // Empty when capitalWithdrawal is exactly 1.0, since nothing remains to pay as an annuity.
        return compos
    }

    companion object {
        /**
         * Label passed to the annuity CashflowCompo.
         */
        const val ANNUITIZATION_PENSION_COMPO = "annuitizationPension"
    }
}
