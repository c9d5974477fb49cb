/*
 * Keeps a position's running balance plus one stored balance for each day closed by
 * handleEndOfPeriod. Every booking passes through addBooking, which checks its date, updates the
 * balance and then reports it to the portfolio, which forwards it to listeners.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.BookingType
import io.torravex.enums.ProductType
import io.torravex.household.Holding
import io.torravex.household.Valuable
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionBooking
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ProjectionPhase
import io.torravex.util.SimDate

class PositionImpl(
    override val portfolio: Portfolio,
    override val holding: Holding,
    override val productType: ProductType
) : Position {

    override var compos: List<PositionCompo> = emptyList()
    override var balance = 0.0
        private set
    private val balances = mutableMapOf<SimDate, Double>()

    private var reconDate: SimDate? = null

    /**
     * Dates before the portfolio's reconDate read as zero, a date with a stored snapshot returns
     * that snapshot, and any other date returns the current running balance.
     */
    override fun getBalance(date: SimDate): Double {
        return if (date < portfolio.reconDate) 0.0
        else if (!balances.containsKey(date)) balance
        else balances[date]!!
    }

    override fun bookReconciliation(date: SimDate) {
        (holding as? Valuable)?.bookReconciliation(this, date)
    }

    override fun bookReconciliation(date: SimDate, balance: Double) {
        addBooking(PositionBooking.Reconciliation(this, date, balance))
    }

    override fun bookTurnover(
        date: SimDate,
        bookingKind: BookingKind,
        turnover: Double,
        counterPosition: Position,
        trigCompo: PositionCompo
    ) {
        // counterPartyPosition is taken from the triggering component's position, which may differ
        // from counterPosition.
        addBooking(
            PositionBooking.Lifecycle(
                position = this,
                date = date,
                bookingKind = bookingKind,
                amount = turnover,
                counterPosition = counterPosition,
                counterPartyPosition = trigCompo.position,
                trigCompo = trigCompo
            )
        )
    }

    private fun addBooking(booking: PositionBooking) {

        // Bookings may only fall on the last snapshot date or the day after it. With snapshots up
        // to day 10, days 10 and 11 pass and day 12 fails. Before any snapshot exists, lastDate is
        // null and any date passes these two checks.
        val lastDate = getLastDate()
        require(lastDate == null || booking.date >= lastDate) { "bookings must be sequential i: ${booking.date} >= $lastDate" }
        require(lastDate == null || booking.date <= lastDate + 1) { "bookings must be sequential ii: ${booking.date} >= $lastDate" }
        // Once the position is reconciled at a date, no later booking may use that date or an
        // earlier one.
        require(reconDate == null || booking.date > reconDate!!) { "cannot add booking to reconciled period" }

        // Zero amounts book nothing, except a reconciliation, which sets the balance to zero.
        if (0.0 == booking.amount && booking.bookingKind.bookingType != BookingType.RECONCILE) return

        // A reconciliation replaces the balance and records the reconciled date, and a turnover
        // adds to the balance. Any other booking type leaves the balance unchanged but is still
        // reported.
        when (booking.bookingKind.bookingType) {
            BookingType.RECONCILE -> {
                balance = booking.amount
                reconDate = booking.date
            }

            BookingType.TURNOVER -> balance += booking.amount
            else -> {}
        }

        portfolio.onBooking(booking)
    }

    override fun handleLifecycle(date: SimDate, projectionPhase: ProjectionPhase) {
        compos
            .filter { it.projectionPhase == projectionPhase }
            .forEach { it.handleLifecycle(date) }
    }

    override fun handleEndOfPeriod(date: SimDate) {
        // Calling this again for the same date overwrites the earlier snapshot.
        balances[date] = balance
    }

    private fun getLastDate() = balances.keys.maxOrNull()
}
