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
 * An investment consists of different asset classes. Cash, Bond and stocks.
 * Contributions and withdrawals are paid in or out of cash.
 *
 * @property tag         String literal to identify the valuable (must be unique for all valuables)
 * @property owner       Owner of the valuable
 * @property taxCode     Tax code to be used for the taxation of the compostions. If `null` the default tax code is assumed
 * @property reconBalance Balance at reconciliation date
 *
 * @param contributionAmount      Amount of contributions. If `null` there are no contributions
 * @param contributionPeriodicity Periodicity of the contributions
 * @param contributionStartDate   Start date of contributions. If `null` the reconciliation date is used
 * @param contributionEndDate     End date of contributions. If `null` there is no end
 * @param cashPart                Percentage of investment that is invested in cash
 * @param cashInterestRate        Interest rate for the cash part
 * @param bondPart                Percentage of investment that is invested in bonds
 * @param bondInterestRate        Interest rate for the bond part
 * @param interestAllocation      Interest allocation policy
 * @param stockPart               Percentage of investment that is invested in stocks
 * @param stockCapitalGain        Capital gain rate for stocks
 * @param stockDividendYield      Dividend yield for stocks
 * @param dividendAllocation      Dividend allocation policy
 * @param withdrawalAmount        Amount of withdrawals. If `null` there are no withdrawals
 * @param withdrawalPeriodicity   Periodicity of the withdrawals
 * @param withdrawalStartDate     Start date of withdrawals. If `null` the reconciliation date is used
 * @param withdrawalEndDate       End date of withdrawals. If `null` there is no end
 * @param managementFee           Management fee rate in % per year. Defaults to 0.
 * @param performanceFee          Performance rate in % per year. Defaults to 0.
 *
 * @see      ValuableBase
 * @see      Position
 */
data class Investment(
    override val tag: String,
    override val owner: Person? = null,
    override val taxCode: String? = null,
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
    val performanceFee: Double? = 0.0
) : ValuableBase(tag, ProductType.ASSET, taxCode, owner, reconBalance) {

    /**
     * Compos are appended in a fixed order: contribution, interest, stock compos, performance fee,
     * management fee, withdrawal. Reordering the blocks changes that order.
     */
    @Suppress("DuplicatedCode")
    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        if (contributionAmount != null) {
            // Contributions never start before the reconciliation date; an earlier start date is
            // clamped up to it, and null means the reconciliation date.
            val startDate = SimDate.max(contributionStartDate ?: portfolio.reconDate, portfolio.reconDate)
            // Contribution moves funds from the portfolio's internal cash into this position.
            // Withdrawal below uses the reverse direction.
            compos += TransferCompo(
                pos,
                "contribution",
                portfolio.internalCash,
                pos,
                contributionAmount,
                -1,
                contributionPeriodicity,
                startDate,
                contributionEndDate
            )
        }

        // Each part is a percentage of the whole position, so the applied rate is part/100 times
        // the rate: cashPart 20 with cashInterestRate 5.0 gives 20/100*5.0 = 1.0 on the full
        // balance. A null or zero rate, or a zero part, adds no compo.
        if (cashPart != 0.0 && cashInterestRate != null && cashInterestRate != 0.0) {
            compos += InterestCompo(
                pos,
                "cashInterest",
                interestRate = ValueProviders.constValue(cashPart / 100 * cashInterestRate),
                periodicity = Periodicity.YEARLY,
                interestAllocation = interestAllocation
            )
        }

        // Bond interest is scaled like cash interest, bondPart/100 times bondInterestRate, so
        // bondPart 30 with bondInterestRate 2.0 gives 0.6. It shares interestAllocation with the
        // cash part.
        if (bondPart != 0.0 && bondInterestRate != null && bondInterestRate != 0.0) {
            compos += InterestCompo(
                pos,
                "bondInterest",
                interestRate = ValueProviders.constValue(bondPart / 100 * bondInterestRate),
                periodicity = Periodicity.YEARLY,
                interestAllocation = interestAllocation
            )
        }

        // Dividend and capital gain both scale by stockPart in the same way: stockPart 60 with
        // stockCapitalGain 7.0 gives 60/100*7.0 = 4.2. With stockPart 0 neither compo is created,
        // whatever the rates are.
        if (stockPart != 0.0) {
            if (stockDividendYield != null && stockDividendYield != 0.0) {
                compos += DividendCompo(
                    pos,
                    ValueProviders.constValue(stockPart / 100 * stockDividendYield),
                    Periodicity.YEARLY,
                    dividendAllocation
                )
            }

            if (stockCapitalGain != null && stockCapitalGain != 0.0) {
                compos += CapitalGainCompo(
                    pos, ValueProviders.constValue(stockPart / 100 * stockCapitalGain)
                )
            }
        }

        // Fees are only added when the rate is non-null and non-zero. Both are yearly cashflows
        // starting at the reconciliation date, each with sign -1.
        if (performanceFee != null && performanceFee != 0.0) {
            compos += CashflowCompo(
                pos,
                "performanceFee",
                FundsAllocation.COMPOUND,
                { _, date ->
                    // fee on the balance change over the last 12 periods, but not before the reconciliation date
                    val sop = if (date.minus(12) < portfolio.reconDate) portfolio.reconDate else date.minus(12)
                    // Performance fee is charged on the balance gain since sop; a negative delta
                    // yields a negative fee amount, which with sign -1 is booked as an inflow
                    // rather than skipped.
                    val delta = pos.getBalance(date) - pos.getBalance(sop)
                    performanceFee / 100 * delta
                },
                -1,
                Periodicity.YEARLY,
                portfolio.reconDate
            )
        }

        // Management fee is managementFee/100 of the balance one period before the booking date:
        // managementFee 1.0 on a balance of 50000 gives 500.
        if (managementFee != null && managementFee != 0.0) {
            compos += CashflowCompo(
                pos,
                "managementFee",
                FundsAllocation.COMPOUND,
                { compo, date -> managementFee / 100 * compo.position.getBalance(date.minus(1)) },
                -1,
                Periodicity.YEARLY,
                portfolio.reconDate
            )
        }

        if (withdrawalAmount != null) {
            // Withdrawals are clamped the same way as contributions: never before the
            // reconciliation date, and null means the reconciliation date.
            val startDate = SimDate.max(withdrawalStartDate ?: portfolio.reconDate, portfolio.reconDate)
            compos += TransferCompo(
                pos,
                "withdrawal",
                pos,
                portfolio.internalCash,
                withdrawalAmount,
                -1,
                withdrawalPeriodicity,
                startDate,
                withdrawalEndDate
            )
        }

        // Returns an empty list when every amount is null and every part or rate is zero, so the
        // position only carries its balance.
        return compos
    }

    /**
     * Builder class
     */
    class Builder {
        /**
         * Every field starts as null so build can tell an unset value apart from an explicit one
         * and apply the default.
         */
        private var tag: String? = null
        private var taxCode: String? = null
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
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }
        fun owner(owner: Person?) = apply { this.owner = owner }
        /**
         * Passing null here resets the value so that build falls back to the default.
         */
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
         * tag is the only required value; build throws IllegalArgumentException if it was never
         * set. Unset parts, reconBalance and both fees become 0.0, unset periodicities become
         * YEARLY, and unset allocations become COMPOUND, matching the constructor defaults.
         */
        fun build() = Investment(
            tag = requireNotNull(tag) { "tag is required" },
            owner = owner,
            taxCode = taxCode,
            reconBalance = reconBalance ?: 0.0,
            contributionAmount = contributionAmount,
            contributionPeriodicity = contributionPeriodicity ?: Periodicity.YEARLY,
            contributionStartDate = contributionStartDate,
            contributionEndDate = contributionEndDate,
            cashPart = cashPart ?: 0.0,
            cashInterestRate = cashInterestRate,
            bondPart = bondPart ?: 0.0,
            bondInterestRate = bondInterestRate,
            interestAllocation = interestAllocation ?: FundsAllocation.COMPOUND,
            stockPart = stockPart ?: 0.0,
            stockCapitalGain = stockCapitalGain,
            stockDividendYield = stockDividendYield,
            dividendAllocation = dividendAllocation ?: FundsAllocation.COMPOUND,
            withdrawalAmount = withdrawalAmount,
            withdrawalPeriodicity = withdrawalPeriodicity ?: Periodicity.YEARLY,
            withdrawalStartDate = withdrawalStartDate,
            withdrawalEndDate = withdrawalEndDate,
            managementFee = managementFee ?: 0.0,
            performanceFee = performanceFee ?: 0.0
        )
    }
}
