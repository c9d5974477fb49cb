/*
 * Models a salary as a household income contract that pays a fixed amount, spread evenly over
 * months, into a position. createCompos turns the contract into one monthly disbursing cashflow
 * that starts no earlier than the portfolio's reconciliation date. Builder collects fields one at
 * a time, then checks the required ones when build is called.
 */
package io.torravex.household.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.household.Contract
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProviders
import io.torravex.portfolio.impl.CashflowCompo
import io.torravex.util.SimDate

/**
 * A Salary contract
 *
 * @param tag tag to identify this contract
 * @param amount the payout amount
 * @param periodicity the payout periodicity
 * @param startDate the start of the payouts
 * @param endDate the end of the payouts
 */
public data class Salary(
    override val tag: String,
    val amount: Double,
    val periodicity: Periodicity = Periodicity.YEARLY,
    override val startDate: SimDate? = null,
    override val endDate: SimDate? = null,
) : Contract {

    /**
     * Fixed for every salary, whatever the constructor arguments.
     */
    override val productType = ProductType.INCOME

    override fun createCompos(
        portfolio: Portfolio,
        pos: Position
    ): List<PositionCompo> {
        // start scheduling payouts no earlier than the portfolio reconciliation date
        val startDate = SimDate.max(this.startDate ?: portfolio.reconDate, portfolio.reconDate)
        // The per-payment value is amount divided by periodicity.months, paid monthly; for
        // example, if the periodicity spans 12 months, an amount of 60000 pays 5000 each month.
        val cf =
            CashflowCompo(
                pos,
                "income",
                FundsAllocation.DISBURSE,
                ValueProviders.constValue(amount / periodicity.months),
                1,
                Periodicity.MONTHLY,
                startDate,
                endDate
            )
        // A salary always yields exactly one compo.
        return listOf(cf)
    }

    public class Builder {
        private var tag: String? = null
        private var amount: Double? = null
        private var periodicity: Periodicity? = null
        private var startDate: SimDate? = null
        private var endDate: SimDate? = null

        public fun tag(tag: String): Builder = apply { this.tag = tag }
        /**
         * Passing null clears an amount set earlier, so build then fails.
         */
        public fun amount(amount: Double?): Builder = apply { this.amount = amount }
        /**
         * Null here falls back to yearly in build.
         */
        public fun periodicity(periodicity: Periodicity?): Builder = apply { this.periodicity = periodicity }
        public fun startDate(startDate: SimDate?): Builder = apply { this.startDate = startDate }
        public fun endDate(endDate: SimDate?): Builder = apply { this.endDate = endDate }

        /**
         * Throws IllegalArgumentException when tag or amount was never set; start and end dates
         * may stay null, and createCompos then starts at the reconciliation date.
         */
        public fun build(): Salary = Salary(
            tag = this.tag ?: throw IllegalArgumentException("tag is required"),
            amount = this.amount ?: throw IllegalArgumentException("amount is required"),
            periodicity = this.periodicity ?: Periodicity.YEARLY,
            startDate = this.startDate,
            endDate = this.endDate
        )
    }
}
