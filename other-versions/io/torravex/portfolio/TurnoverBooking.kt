/*
 * Holds a dated turnover for a position, with a kind chosen by the caller and optional references.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

data class TurnoverBooking(
    override val position: Position,
    override val date: SimDate,
    override val bookingKind: BookingKind,
    override val amount: Double,
    override val refPosition: Position?,
    override val refCompo: PositionCompo?,
) : Booking, BookingWithReference {
    /**
     * Only refCompo's tag prints: refPosition never appears, and a null refCompo adds nothing.
     */
    override fun toString() = "$date: ${bookingKind.code} " + "%.0f".format(amount) +
            (refCompo?.let { rc -> " (${rc.tag})" } ?: "")
}
