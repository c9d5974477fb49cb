/*
 * Models a recurring expense as a holding that, once placed in a portfolio, produces a single
 * cash-outflow component. The Builder gathers the fields one by one, requires a tag and an amount,
 * and falls back to yearly periodicity. createCompos adjusts the dates against the portfolio's
 * recon date and the owner before building a disbursing CashflowCompo.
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

data class Expense(
    override val tag: String,
    override val taxCode: String? = null,
    override val owner: Person? = null,
    val amount: ValueProvider<Double>,
    val periodicity: Periodicity = Periodicity.YEARLY,
    override val startDate: SimDate? = null,
    override val endDate: SimDate? = null,
) : HoldingBase(tag, ProductType.EXPENSE, taxCode, owner), Contract {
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
         * requireNotNull throws IllegalArgumentException when tag or amount was never set, while a
         * null periodicity is replaced by YEARLY, the same default as the constructor.
         */
        fun build() = Expense(
            requireNotNull(tag) { "tag is required" },
            taxCode,
            owner,
            requireNotNull(amount) { "amount is required" },
            periodicity ?: Periodicity.YEARLY,
            startDate,
            endDate
        )
    }

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        // The start is never earlier than portfolio.reconDate: a null start, or one before the
        // recon date, becomes the recon date, and a later start is kept.
        val startDate = SimDate.max(this.startDate ?: portfolio.reconDate, portfolio.reconDate)
        // The local endDate is not yet in scope on the right, so both endDate reads there refer to
        // the property; the owner's result replaces it unless the owner or that result is null.
        val endDate = owner?.getEndOfExpenseDate(endDate) ?: endDate

        // Flows are tagged "expense" and allocated as DISBURSE, so amount is paid out at each
        // period between the adjusted dates.
        val cf = CashflowCompo(
            pos = pos,
            tag = "expense",
            allocation = FundsAllocation.DISBURSE,
            amount = amount,
            limit = -1,
            periodicity = periodicity,
            startDate = startDate,
            endDate = endDate
        )
        return listOf(cf)
    }
}
