/*
 * Holds a position's balance on a date, with a yield beside the amount; its kind is always
 * BALANCE.
 */
package io.torravex.portfolio

import io.torravex.enums.BookingKind

data class BalanceBooking(
    override val position: Position,
    override val date: SimDate,
    override val amount: Double,
    val yield: Double,
) : Booking {
    override val bookingKind = BookingKind.BALANCE
    /**
     * The text leaves out the position, and amount and yield print rounded to whole numbers.
     */
    override fun toString() = "$date: ${bookingKind.code} " + "%.0f".format(amount) + " " + "%.0f".format(yield)
}
