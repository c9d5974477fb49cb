/*
 * Callback interface that receives position bookings and dated balance-and-accrual updates.
 */
package io.torravex.portfolio

import io.torravex.util.SimDate

interface PositionListener {
    fun addBooking(booking: PositionBooking)
    fun addBalance(position: Position, date: SimDate, balance: Double, accrual: Double)
}
