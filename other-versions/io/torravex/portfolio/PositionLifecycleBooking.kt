/*
 * Holds one booking on a position along with the position and composition it refers to, and shows
 * both after the amount when printed.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind
import io.torravex.util.SimDate

data class PositionLifecycleBooking internal constructor (
    override val position: Position,
    override val date: SimDate,
    override val bookingKind: BookingKind,
    override val amount: Double,
    val refPosition: Position,
    val refCompo: PositionCompo
) : PositionBooking {
    override fun toString() : String {
        // The amount is printed with no decimals, so 1234.6 shows as 1235.
        return "$date: ${bookingKind.code} ${position.holding.tag} ${"%.0f".format(amount)} (${refPosition.holding.tag}:${refCompo.tag})"
    }
}
