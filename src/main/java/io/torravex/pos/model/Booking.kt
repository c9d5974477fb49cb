/*
 * Holds one dated booking of a given kind and amount, with an optional referenced position.
 */
package io.torravex.pos.model

import io.torravex.pos.model.enums.BookingKind

data class Booking(
    val date: SimDate,
    val bookingKind: BookingKind,
    val amount: Double,
    val refPosition: Position?
)  {
    override fun toString(): String {
        // Rounds the amount to whole units, so 12.6 prints as 13.
        return "$bookingKind ${"%.0f".format(amount)}"
    }
}
