/*
 * Runs a day-by-day projection over a fixed set of positions plus an internal and an external cash
 * position, and relays every booking to registered projection listeners. initPositions and
 * initAuxPositions must be called before positions, cash or project are used, because the getters
 * throw until then. project first registers position components that are listeners. It then
 * reconciles each position at reconDate and snapshots it. After that it steps each following day
 * through all projection phases and a snapshot, framing days with period start and end events.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.Periodicity
import io.torravex.household.Holding
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionBooking
import io.torravex.portfolio.ProjectionListener
import io.torravex.portfolio.ProjectionPhase
import io.torravex.util.SimDate

class PortfolioImpl(override val reconDate: SimDate) : Portfolio {

    private var _positions: List<Position>? = null

    override val positions: List<Position>
        get() = _positions ?: error("positions not initialized")

    private var _internalCash: Position? = null

    override val internalCash
        get() = _internalCash ?: error("internalCash not initialized")

    private var _externalCash: Position? = null

    override val externalCash
        get() = _externalCash ?: error("externalCash not initialized")

    override fun initAuxPositions(internalCash: Position, externalCash: Position) {
        this._internalCash = internalCash
        this._externalCash = externalCash
    }

    override fun initPositions(positions: List<Position>) {
        _positions = positions
    }

    override fun getPositions(holding: Holding): List<Position> {
        return positions.filter { it.holding == holding }
    }

    private val projectionListeners = ArrayList<ProjectionListener>()

    override fun addProjectionListener(listener: ProjectionListener) {
        projectionListeners.add(listener)
    }

    override fun project(endDate: SimDate, periodicity: Periodicity) {

        require(periodicity == Periodicity.MONTHLY || periodicity == Periodicity.YEARLY) {
            "periodicity must be MONTHLY or YEARLY"
        }

        // The two cash positions take part in every step just like any other position.
        val lcpositions = positions + internalCash + externalCash
        lcpositions.forEach { it.compos.filterIsInstance<ProjectionListener>().forEach(::addProjectionListener) }

        projectionListeners.forEach { it.onStartOfPeriod(periodicity.endOfPeriod(reconDate)) }

        // Reconciliation runs after the first start event, so listeners receive those bookings
        // through onBooking.
        lcpositions.forEach { it.bookReconciliation(reconDate) }
        lcpositions.forEach { it.handleEndOfPeriod(reconDate) }

        if (periodicity == Periodicity.MONTHLY || reconDate.isEndOfYear())
            projectionListeners.forEach { it.onEndOfPeriod(reconDate) }

        // The loop starts the day after reconDate and runs up to and including
        // periodicity.endOfPeriod(endDate).
        for (date in (reconDate + 1)..periodicity.endOfPeriod(endDate)) {

            if (periodicity == Periodicity.MONTHLY || date.isStartOfYear())
                projectionListeners.forEach { it.onStartOfPeriod(date) }

            // Phases run in declaration order, and each phase finishes on every position before
            // the next phase starts on any position.
            ProjectionPhase.values().forEach { phase -> lcpositions.forEach { it.handleLifecycle(date, phase) } }
            lcpositions.forEach { it.handleEndOfPeriod(date) }

            if (periodicity == Periodicity.MONTHLY || date.isEndOfYear())
                projectionListeners.forEach { it.onEndOfPeriod(date) }
        }

    }

    override fun onBooking(booking: PositionBooking) {
        projectionListeners.forEach { it.onBooking(booking) }
    }

}
