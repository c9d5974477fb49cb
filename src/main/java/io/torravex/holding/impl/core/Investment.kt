/*
 * Models a shares investment account as an asset holding whose simulated behaviour is a list of
 * financial components built from its constructor settings. createCompos reads rates from the
 * household's environment and splits them across the cash, bond and stock parts of the asset
 * allocation. It also adds a contribution transfer from household internal cash, yearly outgoing
 * management and performance fee cashflows, and a withdrawal transfer back to internal cash. The
 * performance fee amount is worked out per date by a private value provider from the holding's
 * performance over a trailing window.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.CapitalGainCompo
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.DividendCompo
import io.torravex.compo.impl.FlowDirection.OUTGOING
import io.torravex.compo.impl.InterestCompo
import io.torravex.compo.impl.TransferCompo
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.FundsUtilisation.COMPOUND
import io.torravex.enums.Periodicity
import io.torravex.enums.Periodicity.YEARLY
import io.torravex.enums.ProductType
import io.torravex.holding.Valuable
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person
import kotlin.math.max

/**
 * Represents a generic shares investment account.
 */
data class Investment(override val tag: String,
                      override val owner: Person? = null,
                      override val taxCode: String? = null,
                      override val reconBalance: Double,
                      val contributionAmount: ValueProvider<Double>? = null,
                      val contributionPeriodicity: Periodicity = DEFAULT_CONTRIBUTION_PERIODICITY,
                      val contributionStartDate: SimDate? = null,
                      val contributionEndDate: SimDate? = null,
                      val assetAllocation: AssetAllocation,
                      val interestUtilisation: FundsUtilisation = DEFAULT_INTEREST_UTILISATION,
                      val dividendUtilisation: FundsUtilisation = DEFAULT_DIVIDEND_UTILISATION,
                      val withdrawalAmount: ValueProvider<Double>? = null,
                      val withdrawalPeriodicity: Periodicity = DEFAULT_WITHDRAWAL_PERIODICITY,
                      val withdrawalStartDate: SimDate? = null,
                      val withdrawalEndDate: SimDate? = null,
                      val managementFee: Double? = 0.00,
                      val performanceFee: Double? = 0.00):
        ValuableBase(tag, owner, ProductType.ASSET, taxCode, reconBalance) {
    
    companion object {
        val DEFAULT_CONTRIBUTION_PERIODICITY = YEARLY
        val DEFAULT_INTEREST_UTILISATION = COMPOUND
        val DEFAULT_DIVIDEND_UTILISATION = COMPOUND
        val DEFAULT_WITHDRAWAL_PERIODICITY = YEARLY
    }

    init {
        generateTrace()
    }

    override fun createCompos(): List<FinancialCompo> {
        val compos = mutableListOf<FinancialCompo>()

        // The `!!` throws a NullPointerException if the household has no environment, so one must
        // be set before components are created.
        val environment = household.environment!!
        
        // A contribution is only created when an amount provider is given; null start or end dates
        // are passed on unchanged.
        if (contributionAmount != null) {
            compos += TransferCompo(this, "contribution", household.internalCash, this, contributionAmount, contributionPeriodicity,
                    contributionStartDate,
                    contributionEndDate)
        }
            
        // Cash part
        if (assetAllocation.cashPart != 0.0) {
            // Interest is taken on the previous end-of-month balance, with the cash part passed as
            // its weighting; a part of exactly 0.0 creates no component at all.
            compos += InterestCompo(this, "cashInterest", ValueProviders.prevEomBalance(),
                    environment.cashCreditInterestRate,
                    assetAllocation.cashPart,
                    YEARLY,
                    interestUtilisation)
        }

        // Bond part
        if (assetAllocation.bondPart != 0.0) {
            compos += InterestCompo(this, "bondInterest", ValueProviders.prevEomBalance(),
                    environment.bondInterestRate,
                    assetAllocation.bondPart,
                    YEARLY, interestUtilisation)
        }

        // Stock part
        if (assetAllocation.stockPart != 0.0) {
            // The stock part yields two components, a dividend and a capital gain, both weighted
            // by the same stock part.
            compos += DividendCompo(this, environment.stockDividendRate, assetAllocation.stockPart, YEARLY, dividendUtilisation)
            compos += CapitalGainCompo(this, environment.stockCapitalGainRate, assetAllocation.stockPart)
        }

        // A null or zero fee adds nothing. Both fee cashflows begin at household.reconDate.plus(1)
        // and have a null end date.
        if (performanceFee != null && performanceFee != 0.0) {
            compos += CashflowCompo(this, "performanceFee", COMPOUND, PerformanceFeeValueProvider(performanceFee), OUTGOING, YEARLY, CashflowCompo.DEFAULT_PROJECTION_PHASE, household.reconDate.plus(1), null, false)
        }

        // Fees
        if (managementFee != null && managementFee != 0.0) {
            compos += CashflowCompo(this, "managementFee", COMPOUND, ValueProviders.averageBalanceFeeValue(managementFee, YEARLY), OUTGOING, YEARLY, CashflowCompo.DEFAULT_PROJECTION_PHASE, household.reconDate.plus(1), null, false)
        }

        // Unlike the contribution, the withdrawal moves money from this account into household
        // internal cash.
        if (withdrawalAmount != null) {
            compos += TransferCompo(this, "withdrawal", this, household.internalCash, withdrawalAmount, withdrawalPeriodicity,
                    withdrawalStartDate,
                    withdrawalEndDate)
        }
            
        return compos
    }

    /**
     * performanceFee is a percentage: it is divided by 100 and printed with a % sign.
     */
    private class PerformanceFeeValueProvider(private val performanceFee: Double): ValueProvider<Double> {

        override fun toString(): String {
            return "PerformanceFee($performanceFee%)"
        }

        override fun getValue(compo: FinancialCompo, date: SimDate): Double {
            // The cast throws ClassCastException for any other compo type; this provider is only
            // given to a CashflowCompo.
            compo as CashflowCompo
            val holding = compo.holding as? Valuable
            // The active window runs from the latest of the compo start, the holding's acquisition
            // date and SimDate.MIN to the earliest of the compo end, the disposition date and
            // SimDate.MAX; outside it the fee is 0.0.
            val effectiveStartDate = SimDate.max(compo.startDate, holding?.acquisitionDate, SimDate.MIN)
            val effectiveEndDate = SimDate.min(compo.endDate, holding?.dispositionDate, SimDate.MAX)

            if (!date.isBetween(effectiveStartDate, effectiveEndDate)) {
                return 0.0
            } else {
                // The measured period begins 11 steps before date, but never before the household
                // recon date or the effective start.
                val startOfPeriod = SimDate.max(date-11, compo.household.reconDate, effectiveStartDate)
                val performance = compo.holding.getPerformance(startOfPeriod, date)
            
                // Only gains are charged. For example, a fee of 20 with performance 500 gives 0.2
                // * 500 = 100, while performance of -300 gives 0.0.
                return performanceFee / 100 * max(performance, 0.0)
            }
        }
    }
}
