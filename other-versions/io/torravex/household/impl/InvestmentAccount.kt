/*
 * Models an investment account as an asset whose balance over time comes from position components
 * that createCompos builds for the portfolio. Contributions are moved from portfolio.pocketMoney
 * into the position, and withdrawals move money back out of it. Interest, dividends and capital
 * gain apply a constant rate, formed by multiplying a percentage share of the account by its rate.
 * Performance and management fees are charged yearly from the portfolio's recon date. The nested
 * Builder collects optional settings and fills the same defaults as the constructor when build is
 * called, which requires a tag.
 */
package io.torravex.household.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.household.Person
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProvider
import io.torravex.portfolio.ValueProviders
import io.torravex.portfolio.impl.CapitalGainCompo
import io.torravex.portfolio.impl.CashflowCompo
import io.torravex.portfolio.impl.DividendCompo
import io.torravex.portfolio.impl.InterestCompo
import io.torravex.portfolio.impl.TransferCompo
import io.torravex.util.SimDate

/**
 * cashPart, bondPart and stockPart are percentages of the account, and each share is multiplied by
 * its own rate. For example, cashPart 20 with cashInterestRate 2 gives 20 / 100 * 2 = 0.4 as the
 * effective cash interest rate. Fees are percentages too and are divided by 100 where they are
 * charged.
 */
data class InvestmentAccount(
    override val tag: String,
    override val owner: Person? = null,
    override val reconBalance: Double = 0.0,
    val contributionAmount: ValueProvider<Double>? = null,
    val contributionPeriodicity: Periodicity = Periodicity.YEARLY,
    val contributionStartDate: SimDate? = null,
    val contributionEndDate: SimDate? = null,
    val cashPart: Double = 0.0,
    val cashInterestRate: Double? = null,
    val bondPart: Double = 0.0,
    val bondInterestRate: Double? = null,
    val interestAllocation: FundsAllocation = FundsAllocation.COMPOUND,
    val stockPart: Double = 0.0,
    val stockCapitalGain: Double? = null,
    val stockDividendYield: Double? = null,
    val dividendAllocation: FundsAllocation = FundsAllocation.COMPOUND,
    val withdrawalAmount: ValueProvider<Double>? = null,
    val withdrawalPeriodicity: Periodicity = Periodicity.YEARLY,
    val withdrawalStartDate: SimDate? = null,
    val withdrawalEndDate: SimDate? = null,
    val managementFee: Double? = 0.0,
    val performanceFee: Double? = 0.0,
) : ValuableBase() {
    override val productType: ProductType = ProductType.ASSET

    /**
     * Components are added in a fixed order: contribution, cash interest, bond interest, dividend,
     * capital gain, performance fee, management fee, withdrawal. Each one is added only when its
     * inputs are present and nonzero, so an account with nothing set returns an empty list.
     */
    override fun createCompos(portfolio: Portfolio, pos: Position): MutableList<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()
        if (contributionAmount != null) {
            // A null start date or one before the recon date becomes the recon date, so
            // contributions never begin before the portfolio's starting point.
            val startDate = SimDate.max(contributionStartDate ?: portfolio.reconDate, portfolio.reconDate)
            compos.add(
                TransferCompo(
                    pos, "contribution", portfolio.pocketMoney,
                    pos, contributionAmount, -1, contributionPeriodicity, startDate, contributionEndDate
                )
            )
        }

        // A null rate, a zero rate or a zero share adds no component, rather than adding one with
        // a zero rate.
        if (cashPart != 0.0 && cashInterestRate != null && cashInterestRate != 0.0)
            compos.add(
                InterestCompo(
                    pos, "cashInterest",
                    interestRate = ValueProviders.constValue(cashPart / 100 * cashInterestRate),
                    periodicity = Periodicity.YEARLY, allocation = interestAllocation
                )
            )
        // Bond interest works like cash interest but has its own share and rate. Both use
        // interestAllocation, so their allocation cannot be set separately.
        if (bondPart != 0.0 && bondInterestRate != null && bondInterestRate != 0.0)
            compos.add(
                InterestCompo(
                    pos, "bondInterest",
                    interestRate = ValueProviders.constValue(bondPart / 100 * bondInterestRate),
                    periodicity = Periodicity.YEARLY, allocation = interestAllocation
                )
            )

        // A stockPart of zero skips both the dividend and the capital gain, even when their rates
        // are set.
        if (stockPart != 0.0) {
            // Dividends use a constant yield weighted by the stock share and follow
            // dividendAllocation. For example, stockPart 60 with a yield of 2 gives 1.2.
            if (stockDividendYield != null && stockDividendYield != 0.0)
                compos.add(
                    DividendCompo(
                        pos, ValueProviders.constValue(stockPart / 100 * stockDividendYield),
                        Periodicity.YEARLY, dividendAllocation
                    )
                )
            // The capital gain rate is also weighted by the stock share. For example, stockPart 60
            // with a gain of 5 gives a constant 3.0.
            if (stockCapitalGain != null && stockCapitalGain != 0.0)
                compos.add(
                    CapitalGainCompo(
                        pos, ValueProviders.constValue(stockPart / 100 * stockCapitalGain)
                    )
                )
        }

        // The performance fee is a yearly cashflow starting at the recon date. Its amount is
        // computed on each date by the lambda from the position's own balance history.
        if (performanceFee != null && performanceFee != 0.0)
            compos.add(
                CashflowCompo(
                    pos, "performanceFee", FundsAllocation.COMPOUND,
                    { _, date ->
                        // fee on the balance change over the last 12 months, but not before the recon date
                        val sop = if (date - 12 < portfolio.reconDate) portfolio.reconDate else date - 12
                        // With performanceFee 10 and a balance that grew from 100000 to 101000,
                        // the amount is 10 / 100 * 1000 = 100. A drop in balance produces a
                        // negative amount, because delta is not clamped at zero.
                        val delta = pos.getBalance(date) - pos.getBalance(sop)
                        performanceFee / 100 * delta
                    },
                    -1, Periodicity.YEARLY, portfolio.reconDate
                )
            )

        // The management fee is charged yearly from the recon date on the position's balance at
        // date - 1, meaning the balance before that date's own flows.
        if (managementFee != null && managementFee != 0.0)
            compos.add(
                CashflowCompo(
                    pos, "managementFee", FundsAllocation.COMPOUND,
                    { comp, date ->
                        managementFee / 100 * comp.position.getBalance(date - 1)
                    },
                    -1, Periodicity.YEARLY, portfolio.reconDate
                )
            )

        // Withdrawals mirror contributions with the source and target swapped: money goes from
        // this position to pocketMoney. The start date is clamped to the recon date in the same
        // way.
        if (withdrawalAmount != null) {
            val startDate = SimDate.max(withdrawalStartDate ?: portfolio.reconDate, portfolio.reconDate)
            compos.add(
                TransferCompo(
                    pos, "withdrawal", pos, portfolio.pocketMoney, withdrawalAmount,
                    -1, withdrawalPeriodicity, startDate, withdrawalEndDate
                )
            )
        }

        return compos
    }

    /**
     * Every field is nullable here so that an unset value can be told apart from a set one.
     * Defaults are applied only in build, where they match the constructor defaults.
     */
    class Builder {
        private var tag: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var contributionAmount: ValueProvider<Double>? = null
        private var contributionPeriodicity: Periodicity? = null
        private var contributionStartDate: SimDate? = null
        private var contributionEndDate: SimDate? = null
        private var cashPart: Double? = null
        private var cashInterestRate: Double? = null
        private var bondPart: Double? = null
        private var bondInterestRate: Double? = null
        private var interestAllocation: FundsAllocation? = null
        private var stockPart: Double? = null
        private var stockCapitalGain: Double? = null
        private var stockDividendYield: Double? = null
        private var dividendAllocation: FundsAllocation? = null
        private var withdrawalAmount: ValueProvider<Double>? = null
        private var withdrawalPeriodicity: Periodicity? = null
        private var withdrawalStartDate: SimDate? = null
        private var withdrawalEndDate: SimDate? = null
        private var managementFee: Double? = null
        private var performanceFee: Double? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun owner(owner: Person?) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun contributionAmount(contributionAmount: ValueProvider<Double>?) = apply { this.contributionAmount = contributionAmount }
        fun contributionPeriodicity(contributionPeriodicity: Periodicity?) = apply { this.contributionPeriodicity = contributionPeriodicity }
        fun contributionStartDate(contributionStartDate: SimDate?) = apply { this.contributionStartDate = contributionStartDate }
        fun contributionEndDate(contributionEndDate: SimDate?) = apply { this.contributionEndDate = contributionEndDate }
        fun cashPart(cashPart: Double?) = apply { this.cashPart = cashPart }
        fun cashInterestRate(cashInterestRate: Double?) = apply { this.cashInterestRate = cashInterestRate }
        fun bondPart(bondPart: Double?) = apply { this.bondPart = bondPart }
        fun bondInterestRate(bondInterestRate: Double?) = apply { this.bondInterestRate = bondInterestRate }
        fun interestAllocation(interestAllocation: FundsAllocation?) = apply { this.interestAllocation = interestAllocation }
        fun stockPart(stockPart: Double?) = apply { this.stockPart = stockPart }
        fun stockCapitalGain(stockCapitalGain: Double?) = apply { this.stockCapitalGain = stockCapitalGain }
        fun stockDividendYield(stockDividendYield: Double?) = apply { this.stockDividendYield = stockDividendYield }
        fun dividendAllocation(dividendAllocation: FundsAllocation?) = apply { this.dividendAllocation = dividendAllocation }
        fun withdrawalAmount(withdrawalAmount: ValueProvider<Double>?) = apply { this.withdrawalAmount = withdrawalAmount }
        fun withdrawalPeriodicity(withdrawalPeriodicity: Periodicity?) = apply { this.withdrawalPeriodicity = withdrawalPeriodicity }
        fun withdrawalStartDate(withdrawalStartDate: SimDate?) = apply { this.withdrawalStartDate = withdrawalStartDate }
        fun withdrawalEndDate(withdrawalEndDate: SimDate?) = apply { this.withdrawalEndDate = withdrawalEndDate }
        fun managementFee(managementFee: Double?) = apply { this.managementFee = managementFee }
        fun performanceFee(performanceFee: Double?) = apply { this.performanceFee = performanceFee }

        /**
         * build throws IllegalArgumentException when no tag was set. Rate and date fields left
         * unset stay null, so createCompos skips their components. Unset fees become 0.0, which
         * also skips the fee components.
         */
        fun build(): InvestmentAccount = InvestmentAccount(
            tag ?: throw IllegalArgumentException("tag is required"),
            owner,
            reconBalance ?: 0.0,
            contributionAmount,
            contributionPeriodicity ?: Periodicity.YEARLY,
            contributionStartDate,
            contributionEndDate,
            cashPart ?: 0.0,
            cashInterestRate,
            bondPart ?: 0.0,
            bondInterestRate,
            interestAllocation ?: FundsAllocation.COMPOUND,
            stockPart ?: 0.0,
            stockCapitalGain,
            stockDividendYield,
            dividendAllocation ?: FundsAllocation.COMPOUND,
            withdrawalAmount,
            withdrawalPeriodicity ?: Periodicity.YEARLY,
            withdrawalStartDate,
            withdrawalEndDate,
            managementFee ?: 0.0,
            performanceFee ?: 0.0
        )
    }
}
