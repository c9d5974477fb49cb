/*
 * Models a Swiss pillar-two pension paid out as a monthly annuity that begins the month after its
 * linked projecting capital ends. At construction the mandatory and extra-mandatory conversion
 * rates must be equal, so only the mandatory rate is passed on to
 * AnnuitizationPensionValueProvider together with the capital, the withdrawn share and the start
 * date. createCompos returns one incoming cashflow, or an empty list when the capital is fully
 * withdrawn or the owner dies before payments start.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.household.Person

data class ChProjectingPillarTwoPension(
	override val tag: String,
	override val owner: Person,
	override val taxCode: String? = null,
	override val endDate: SimDate? = null,
	val mandatoryCapitalConversionRate: Double,
	val extraMandatoryCapitalConversionRate: Double,
	val pillarTwoCapital: ChProjectingPillarTwoCapital
) : ChPillarTwoPension(tag, owner, taxCode, endDate, pillarTwoCapital.capitalWithdrawal) {

    /**
     * Adding 1 to a SimDate moves it one month, so payments begin right after the capital phase
     * ends.
     */
    override val startDate: SimDate = pillarTwoCapital.endDate.plus(1)

    init {
        validateInputs()
    }

    private fun validateInputs() {
        // Passing only the mandatory rate downstream is correct only while both rates match, so
        // any difference is refused here.
        if (mandatoryCapitalConversionRate != extraMandatoryCapitalConversionRate) {
            throw IllegalArgumentException("Only non-differing conversion rates supported yet.")
        }
    }

    override fun createCompos(): List<FinancialCompo> {
        return mutableListOf<FinancialCompo>()
            .apply {
                // A withdrawal share of exactly 1.0 leaves nothing to annuitize. A death month
                // equal to startDate still yields the cashflow, while an earlier one yields no
                // compo.
                if (capitalWithdrawal != 1.0 && (owner.deathDate == null || owner.deathDate!! >= startDate)) {
                    add(
                        CashflowCompo(
                            holding = this@ChProjectingPillarTwoPension,
                            tag = ANNUITIZATION_PENSION_COMPO,
                            fundsUtilisation = FundsUtilisation.DISBURSE,
                            amount = AnnuitizationPensionValueProvider(
                                pillarTwoCapital,
                                capitalWithdrawal,
                                mandatoryCapitalConversionRate,
                                startDate
                            ),
                            direction = FlowDirection.INCOMING,
                            periodicity = Periodicity.MONTHLY,
                            startDate = startDate,
                            endDate = owner.getEndOfExpenseDate(endDate)
                        )
                    )
                }
            }
    }

    companion object {

        const val ANNUITIZATION_PENSION_COMPO = "annuitizationPension"
    }
}
