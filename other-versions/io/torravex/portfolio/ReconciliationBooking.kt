/*
 * Reconciliation booking: a dated amount for a position, with its kind fixed to RECONCILE.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

data class ReconciliationBooking(
    override val position: Position,
    override val date: SimDate,
    override val amount: Double
) : Booking {
    override val bookingKind = BookingKind.RECONCILE

    override fun toString(): String {
        // The amount rounds to whole units via %.0f.
        return "$date: ${bookingKind.code} ${String.format("%.0f", amount)}"
    }
}
