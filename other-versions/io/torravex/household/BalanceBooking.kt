/*
 * Holds a holding's balance on a date, with a yield beside the amount; its kind is always BALANCE.
 */
package io.torravex.household

import io.torravex.enums.BookingKind
import io.torravex.portfolio.SimDate

data class BalanceBooking(
    override val holding: Holding,
    override val date: SimDate,
    override val amount: Double,
    val yield: Double,
) : Booking {
    override val bookingKind = BookingKind.BALANCE
    /**
     * Amount and yield print without decimals, so 1234.6 shows as 1235.
     */
    override fun toString() = "$date: ${bookingKind.code} ${holding.tag} " + "%.0f".format(amount) + " " + "%.0f".format(yield)
}
