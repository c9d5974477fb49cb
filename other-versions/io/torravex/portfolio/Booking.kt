/*
 * Sealed contract shared by every booking: position, date, kind and amount.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

sealed interface Booking {
    val position: Position
    val date: SimDate
    val bookingKind: BookingKind
    val amount: Double
}
