/*
 * Contract for a position's dated booking period, exposing totals, a reconciliation flag and its
 * bookings.
 */
package io.torravex.portfolio

interface BookingPeriod {

    val position: Position
    val date: SimDate
    val balance: Double
    val turnover: Double
    val value: Double
    val isReconciled: Boolean
    val bookings: List<Booking>
    fun getRefBookings(refPos: Position): List<Booking>
    fun addBooking(booking: Booking)
}
