/*
 * Turns a Swiss salary, given as a monthly time series, into periodic compos ending at the owner's
 * end-of-salary date. A gross salary yields an incoming cashflow plus an adjustment for social
 * deductions, while a net salary yields the cashflow alone. Each compo's amount comes from
 * getPartialValueProvider, which sums the monthly values of the period that ends at the evaluation
 * date and scales them by a percentage. The yearly and non-zero-month helpers read the series
 * directly, independent of startDate.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.impl.AdjustmentCompo
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.env.Timeserie
import io.torravex.holding.Contract
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

/**
 * Salary subclass of Contract for Swiss simulations
 *
 */
class ChSalary(
	override val tag: String,
	override val owner: Person,
	override val taxCode: String? = null,
	override val startDate: SimDate? = null,
	override val endDate: SimDate,
	val amount: Timeserie<Double>,
	val periodicity: Periodicity = DEFAULT_PERIODICITY,
	val isGross: Boolean = true,
	val noaiRate: Double = DEFAULT_NOAI_RATE,
	val pillarTwoCapital: ChPillarTwoCapital? = null
) : HoldingBase(tag, owner, ProductType.INCOME, taxCode), Contract {

	init {
		generateTrace()
	}

	/**
	 * percentage is on a 0 to 100 scale, not a fraction; 7.6 means 7.6% of the monthly series
	 * values of the period that ends at each date, from the salary's start when it starts inside it.
	 */
	private fun getPartialValueProvider(amount: Timeserie<Double>, percentage: Double = 100.0): ValueProvider<Double> {
		// For example, a yearly period summing to 120000 with percentage 7.6 gives 9120. If
		// startOfPeriod returns null, the !! throws.
		return ValueProvider { _, date -> (periodicity.startOfPeriod(date, startDate)!!..date).sumOf { amount.getValue(it) } * percentage / 100 }
	}

	override fun createCompos(): List<FinancialCompo> {

		val cfList = mutableListOf<FinancialCompo>()

		if (isGross) {
		    cfList.add(createCashflowCompo("grossIncome"))
			// With the default rates this is 5.3 + 1.1 + 1.2 = 7.6 percent of the period's gross
			// sum.
			cfList.add(createAdjustmentCompo("socialDeductions", OASI_RATE + UI_RATE + noaiRate))
		} else {
		    cfList.add(createCashflowCompo("netIncome"))
		}

		return cfList
	}

	/**
	 * proRata is false, so each payment is the full summed period amount.
	 */
	private fun createCashflowCompo(tag: String, percentage: Double = 100.0): CashflowCompo {
		return CashflowCompo(
			holding = this,
			tag = tag,
			fundsUtilisation = FundsUtilisation.DISBURSE,
			amount = getPartialValueProvider(amount, percentage),
			direction = FlowDirection.INCOMING,
			periodicity = periodicity,
			projectionPhase = ProjectionPhase.LIFECYCLE,
			startDate = startDate,
			endDate = owner.getEndOfSalaryDate(endDate),
			proRata = false
		)
	}

	private fun createAdjustmentCompo(tag: String, percentage: Double = 100.0): AdjustmentCompo {
		return AdjustmentCompo(
		    holding = this,
		    tag = tag,
		    amount = getPartialValueProvider(amount, percentage),
		    periodicity = periodicity,
		    projectionPhase = ProjectionPhase.LIFECYCLE,
		    startDate = startDate,
		    endDate = owner.getEndOfSalaryDate(endDate)
		)
	}

	/**
	 * Sums January through December of the calendar year, ignoring startDate and the salary's
	 * periodicity.
	 */
	fun getAmountForYear(year: Int): Double {
		val startOfYear = SimDate.of(year, 1)
		var sumOfMonths = 0.0
		for(monthDifference in 0 until SimDate.MONTHS_PER_YEAR) {
			sumOfMonths += amount.getValue(startOfYear + monthDifference)
		}
		return sumOfMonths
	}

	/**
	 * Looks back periodicity.months months, counting endOfPeriod itself. The parameter shadows the
	 * salary's own periodicity.
	 */
	fun getNonZeroMonthsForPeriod(endOfPeriod: SimDate, periodicity: Periodicity): Int {
		var numberOfNonZeroMonths = 0
		for(monthDifference in 0 until periodicity.months) {
			val date = endOfPeriod - monthDifference
			if(amount.getValue(date) != 0.0) { ++numberOfNonZeroMonths }
		}
		return numberOfNonZeroMonths
	}

	fun getNonZeroMonthsForYear(year: Int): Int {
		// Counts back from December of the given year, using yearly periodicity.
		return getNonZeroMonthsForPeriod(SimDate.of(year, 12), Periodicity.YEARLY)
	}

	companion object {

		val DEFAULT_PERIODICITY = Periodicity.YEARLY
		/**
		 * Rates are percentages on a 0 to 100 scale, matching getPartialValueProvider.
		 */
		const val DEFAULT_NOAI_RATE = 1.2
		private const val OASI_RATE = 5.3
		private const val UI_RATE = 1.1

		/**
		 * These strings must stay equal to the literal tags passed in createCompos.
		 */
		const val GROSS_INCOME_COMPO = "grossIncome"
		const val SOCIAL_DEDUCTIONS_COMPO = "socialDeductions"
		const val NET_INCOME_COMPO = "netIncome"

	}

}
