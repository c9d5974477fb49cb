/*
 * Aggregate booking on a position: a dated amount plus a yield, with its kind fixed to AGGREGATE.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

data class AggregateBooking(
    override val position: Position,
    override val date: SimDate,
    override val amount: Double,
    val yield: Double
) : Booking {
    override val bookingKind = BookingKind.AGGREGATE

    override fun toString(): String {
        // Both numbers print rounded by %.0f.
        return "$date: ${bookingKind.code} ${String.format("%.0f", amount)} ${String.format("%.0f", yield)}"
    }
}
