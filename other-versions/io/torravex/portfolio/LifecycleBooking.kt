/*
 * Booking with a caller-chosen kind that also refers to another position and a compo.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

data class LifecycleBooking(
    override val position: Position,
    override val date: SimDate,
    override val bookingKind: BookingKind,
    override val amount: Double,
    val refPosition: Position,
    val refCompo: PositionCompo
) : Booking {

    override fun toString(): String {
        // Only refCompo's tag appears here, and refPosition is not printed.
        return "$date: ${bookingKind.code} ${String.format("%.0f", amount)} ${refCompo.tag}"
    }
}
