/*
 * Books a transfer into toHolding, drawn from fromHolding, whenever the periodicity says a period
 * ends, with the amount read from a value provider; construction fails for any projection phase
 * other than EOM_TRANSFER or EOY_REBALANCE.
 */
package io.torravex.compo.impl

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.base.CompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.impl.core.Transfer

/**
 * periodically transfers a value amount from one holding to another
 * the individual value is calculated from a generic value provider
 */

data class TransferCompo (
        override val holding: Holding,
        override val tag: String,

        val fromHolding: Holding,
        val toHolding: Holding,

        /**
         * the amount to transfer
         */
        val amount: ValueProvider<Double>,

        /**
         * periodicity of action
         */
        val periodicity: Periodicity,
        val startDate: SimDate? = null,
        val endDate: SimDate? = null,
        override val projectionPhase : ProjectionPhase = Transfer.DEFAULT_PROJECTION_PHASE
) : CompoBase(), FinancialCompo {

    override fun handleLifecycle(date: SimDate) {
        // isEndOfPeriod decides, given the optional start and end dates, whether this date books
        // anything; other dates do nothing.
        if (periodicity.isEndOfPeriod(date, startDate, endDate)) {
            // A null from the provider books 0.0 instead of skipping the transfer.
            val amount = amount.getValue(this, date) ?: 0.0

            toHolding.bookTransfer(date, amount, fromHolding, holding, tag)
        }

    }

    init {
        generateTrace()
        // This check runs after generateTrace, so an invalid phase throws only after tracing has
        // run.
        if (!setOf(ProjectionPhase.EOM_TRANSFER, ProjectionPhase.EOY_REBALANCE).contains(projectionPhase)) {
            throw IllegalArgumentException("invalid projectionPhase ${projectionPhase}")
        }
    }

}
