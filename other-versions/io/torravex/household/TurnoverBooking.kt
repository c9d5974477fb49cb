/*
 * Holds a dated turnover for a holding, with a kind chosen by the caller and an optional reference
 * to another holding.
 */
package io.torravex.household

import io.torravex.enums.BookingKind
import io.torravex.portfolio.SimDate

data class TurnoverBooking(
    override val holding: Holding,
    override val date: SimDate,
    override val bookingKind: BookingKind,
    override val amount: Double,
    override val refHolding: Holding?,
    override val refCompo: String?,
) : Booking, BookingWithReference {
    /**
     * The bracketed suffix appears only when refHolding is set, so refCompo alone never prints;
     * tags X and c give " (X.c)".
     */
    override fun toString() = "$date: ${bookingKind.code} ${holding.tag} " + "%.0f".format(amount) +
            (refHolding?.let { rp -> " (${rp.tag}" + (refCompo?.let { rc -> ".$rc" } ?: "") + ")" } ?: "")
}
