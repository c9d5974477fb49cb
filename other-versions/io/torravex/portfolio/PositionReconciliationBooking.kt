/*
 * Holds a reconciling booking on a position for a date and amount, whose kind is fixed rather than
 * given by the caller.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind
import io.torravex.util.SimDate

data class PositionReconciliationBooking internal constructor (
    override val position: Position,
    override val date: SimDate,
    override val amount: Double
) : PositionBooking {
    /**
     * The kind is set here and not taken by the constructor, so every instance reports the
     * reconcile kind.
     */
    override val bookingKind = BookingKind.RECONCILE

    override fun toString() : String {
        return "$date: ${bookingKind.code} ${position.holding.tag} ${"%.0f".format(amount)}"
    }
}
