/*
 * Callback for bookings; the empty default body lets implementers skip it.
 */
package io.torravex.engine

interface BookingListener {
    fun onBooking(booking: Booking): Unit {}
}
