/*
 * Describes one dated period of a position, giving its balance, turnover, value and reconciliation
 * status, and holding the bookings recorded in it.
 */
package io.torravex.pos.model

interface BookingPeriod {
    fun getPosition(): Position
    fun getDate(): SimDate
    fun getBalance(): Double
    fun getTurnover(): Double
    fun getValue(): Double
    fun isReconciled(): Boolean

    fun getBookings(): List<Booking>
    fun getRefBookings(refPos: Position): List<Booking>
    fun addBooking(booking: Booking)
}
