/*
 * Books a transfer between two positions during the end-of-period sweep, on each date the
 * periodicity marks as a cashflow date within the optional start and end bounds.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.ProjectionPhase
import io.torravex.portfolio.ValueProvider
import io.torravex.util.SimDate

data class TransferCompo(
    override val position: Position,
    override val tag: String,
    val fromPosition: Position,
    val toPosition: Position,
    val amount: ValueProvider<Double>,
    val sign: Int,
    val periodicity: Periodicity,
    val startDate: SimDate? = null,
    val endDate: SimDate? = null
) : PositionCompoBase() {

    override val projectionPhase: ProjectionPhase = ProjectionPhase.EOP_SWEEP

    override fun handleLifecycle(date: SimDate) {
        if (periodicity.isCashflowDate(date, startDate, endDate)) {
            // A null amount from the provider books zero, and the sign is applied afterwards: a
            // value of 500 with sign -1 books -500.
            val amount = (amount.getValue(this, date) ?: 0.0) * sign
            bookTransfer(date, fromPosition, toPosition, amount)
        }
    }

}
