/*
 * Models a recurring income as a contract whose start and end dates are optional, built directly
 * or through Builder, which requires a tag and an amount. When the portfolio asks for compos, it
 * produces one CashflowCompo that allocates the amount with FundsAllocation.DISBURSE at the given
 * periodicity. The cashflow runs from a start clamped to the portfolio's recon date to an end that
 * the owner may bound.
 */
package io.torravex.household.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.household.Contract
import io.torravex.household.Person
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProvider
import io.torravex.portfolio.impl.CashflowCompo
import io.torravex.util.SimDate

/**
 * Inflow from person's working
 */
data class Income(
        override val tag: String
        , override val taxCode: String? = null
        , override val owner: Person? = null
        , val amount: ValueProvider<Double>
        , val periodicity: Periodicity = Periodicity.YEARLY
        , override val startDate: SimDate? = null
        , override val endDate: SimDate? = null
) : HoldingBase(tag, ProductType.INCOME, taxCode, owner)
    , Contract {
    /**
     * Holds values in mutable nullable fields, and each setter returns the builder for chaining;
     * nothing is checked until build.
     */
    class Builder {
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var amount: ValueProvider<Double>? = null
        private var periodicity: Periodicity? = null
        private var startDate: SimDate? = null
        private var endDate: SimDate? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }
        fun owner(owner: Person?) = apply { this.owner = owner }
        fun amount(amount: ValueProvider<Double>) = apply { this.amount = amount }
        fun periodicity(periodicity: Periodicity?) = apply { this.periodicity = periodicity }
        fun startDate(startDate: SimDate?) = apply { this.startDate = startDate }
        fun endDate(endDate: SimDate?) = apply { this.endDate = endDate }

        /**
         * Throws IllegalArgumentException if tag or amount was never set; a null periodicity
         * becomes YEARLY, while taxCode, owner and both dates stay null when unset.
         */
        fun build(): Income {
            return Income(
                    tag = tag ?: throw IllegalArgumentException("tag is required")
                    , taxCode = taxCode
                    , owner = owner
                    , amount = amount ?: throw IllegalArgumentException("amount is required")
                    , periodicity = periodicity ?: Periodicity.YEARLY
                    , startDate = startDate
                    , endDate = endDate)
        }
    }

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        // With no startDate, the flow begins at portfolio.reconDate.
        val start = startDate ?: portfolio.reconDate
        // If startDate is before the recon date, the flow starts at the recon date instead, so no
        // income is simulated before reconciliation; a later startDate is kept.
        val start1 = SimDate.max(start, portfolio.reconDate) //cannot start before recon
        // With an owner, the end comes from getEndOfSalaryDate given endDate; with no owner, or
        // when that call returns null, endDate is used, and it may itself be null.
        val end = owner?.getEndOfSalaryDate(endDate) ?: endDate //don't get paid forever ...
        // The amount provider itself, not a computed value, is handed over together with the
        // resolved start and end.
        val cf = CashflowCompo(pos, "income", FundsAllocation.DISBURSE, amount, 1, periodicity, start1, end) //direct amount inflow
        return listOf(cf)
    }
}
