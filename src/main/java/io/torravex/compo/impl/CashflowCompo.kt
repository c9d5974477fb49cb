package io.torravex.compo.impl

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.base.CompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.Valuable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A financial component of type "Cashflow" representing a simple
 * income or expense generating cash booking events with a certain
 * periodicity. The cash flows may be computed according to an
 * arbitrary function while this function can have the
 * [FinancialCompo] itself as input.
 */
data class CashflowCompo(
    override val holding: Holding,
    override val tag: String,
    val fundsUtilisation: FundsUtilisation,
    val amount: ValueProvider<Double>,
    val direction: FlowDirection,
    val periodicity: Periodicity,
    override val projectionPhase: ProjectionPhase = DEFAULT_PROJECTION_PHASE,
    val startDate: SimDate? = null,
    val endDate: SimDate? = null,
    val proRata: Boolean = true
) : CompoBase(), FinancialCompo {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CashflowCompo::class.java)
        val DEFAULT_PROJECTION_PHASE = ProjectionPhase.LIFECYCLE
    }

    init {
        generateTrace()
    }

    override fun handleLifecycle(date: SimDate) {
        // The flow starts at the latest of the own start date and the holding's acquisition date;
        // when both are null, SimDate.MIN means no lower bound.
        val effectiveStartDate = SimDate.max(startDate, (holding as? Valuable)?.acquisitionDate, SimDate.MIN)
        // The flow ends at the earliest of the own end date and the holding's disposition date,
        // falling back to SimDate.MAX.
        val effectiveEndDate = SimDate.min(endDate, (holding as? Valuable)?.dispositionDate, SimDate.MAX)
        if (periodicity.isEndOfPeriod(date, effectiveStartDate, effectiveEndDate)) {
            val sign = if (direction == FlowDirection.INCOMING) 1 else -1
            // A missing value books a zero flow rather than skipping the booking.
            var amount = amount.getValue(this, date) ?: 0.0
            // Apply pro-rata booking only for intervals longer than monthly
            val startOfPeriod = periodicity.startOfPeriod(date)
            if (proRata && periodicity.months > 1) {
                // Book a proportional share for the period
                // when the flow becomes active first
                if (startOfPeriod!! < effectiveStartDate) {
                    // The first partial period pays the share of months the flow is active, for
                    // example a quarterly flow starting in the last month of its quarter books (0
                    // + 1) / 3 of the amount.
                    amount = amount * (date - effectiveStartDate + 1) / periodicity.months
                }
            }
            // Compounding flows are booked on the holding itself; all other utilisations go to the
            // household's internal cash.
            val internal = if (fundsUtilisation == FundsUtilisation.COMPOUND) holding else household.internalCash
            internal.bookCashflow(date, BookingKind.CASHFLOW, amount * sign, holding, tag)
        }
    }

}
