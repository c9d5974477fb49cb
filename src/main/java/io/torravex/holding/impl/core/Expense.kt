/*
 * Models an outgoing recurring payment as a single CashflowCompo. createCompos first resolves the
 * end date through the owner, if there is one. It then passes the amount, periodicity, projection
 * phase and dates into an OUTGOING, DISBURSE cashflow. Unless stated otherwise, an expense is
 * yearly and belongs to the LIFECYCLE phase.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

/**
 * Expenses (generic).
 *
 * An expense is an outgoing funds transfer.
 */
data class Expense(

    override val tag: String,

    override val owner: Person? = null,

    override val taxCode: String? = null,

    val amount: ValueProvider<Double>,

    val periodicity: Periodicity = DEFAULT_PERIODICITY,

    val projectionPhase: ProjectionPhase = DEFAULT_PROJECTION_PHASE,

    override val startDate: SimDate? = null,

    override val endDate: SimDate? = null

) : HoldingBase(tag, owner, ProductType.EXPENSE, taxCode), Contract {

    init {
        generateTrace()
    }

    /**
     * Creates the compos for this expense.
     *
     * @return a list of compos
     */
    override fun createCompos(): List<FinancialCompo> {

        // With an owner, getEndOfExpenseDate decides the end from endDate; if it returns null, or
        // there is no owner, endDate itself is used, and that may also be null.
        val actualEndDate = owner?.getEndOfExpenseDate(endDate) ?: endDate

        // The arguments are positional, so reordering them would silently pair values with the
        // wrong parameters where types match, such as startDate and actualEndDate.
        val cf = CashflowCompo(
            this,
            "expense",
            FundsUtilisation.DISBURSE,
            amount,
            FlowDirection.OUTGOING,
            periodicity,
            projectionPhase,
            startDate,
            actualEndDate,
            false
        )

        return listOf(cf)
    }

    companion object {

        /**
         * These defaults back the periodicity and projectionPhase constructor parameters.
         */
        val DEFAULT_PERIODICITY = Periodicity.YEARLY
        val DEFAULT_PROJECTION_PHASE = ProjectionPhase.LIFECYCLE
    }
}
