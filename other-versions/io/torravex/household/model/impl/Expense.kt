/*
 * Models a recurring expense as one cashflow component on its position, paid in amounts from a
 * caller-supplied provider.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Contract
import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider
import io.torravex.pos.model.enums.Periodicity
import io.torravex.pos.model.impl.CashflowCompo

data class Expense(override val tag: String,
                   val amount: ValueProvider<Double>,
                   val periodicity: Periodicity? = Periodicity.YEARLY,
                   override val startDate: SimDate? = null,
                   override val endDate: SimDate? = null) : Contract {
    override val productType = ProductType.EXPENSE

    /**
     * The cashflow start is SimDate.max of the given start and reconDate, and a missing start
     * becomes reconDate, so no flow is scheduled before the portfolio's reconciliation. A null
     * endDate is passed through unchanged, and a null periodicity falls back to YEARLY.
     */
    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> =
        CashflowCompo(
            pos,
            "expense",
            true,
            amount,
            -1,
            periodicity ?: Periodicity.YEARLY,
            SimDate.max(startDate ?: portfolio.reconDate, portfolio.reconDate),
            endDate,
            true)
            .let { cf -> listOf(cf) }
}
