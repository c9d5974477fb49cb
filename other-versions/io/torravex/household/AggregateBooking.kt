/*
 * Aggregate booking for a holding: a dated amount plus a yield, with its kind fixed to AGGREGATE.
 */
package io.torravex.household

import io.torravex.enums.BookingKind
import io.torravex.portfolio.SimDate

data class AggregateBooking(
    override val holding: Holding,
    override val date: SimDate,
    override val amount: Double,
    val yield: Double
) : Booking {
    override val bookingKind = BookingKind.AGGREGATE

    override fun toString(): String {
        // The %.0f format rounds both the amount and the yield to whole units.
        return "$date: ${bookingKind.code} ${holding.tag} ${String.format("%.0f", amount)} ${String.format("%.0f", yield)}"
    }
}
