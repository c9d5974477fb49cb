/*
 * Holds one position's bookings for one date and keeps a running balance: turnover-type bookings
 * add their amount, while a reconciliation booking replaces the balance and closes the period.
 * copy starts a later period from the current balance.
 */
package io.torravex.pos.model.impl

import io.torravex.pos.model.Booking
import io.torravex.pos.model.BookingPeriod
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.enums.BookingType

class BookingPeriodImpl(
	private val position: Position,
	private val date: SimDate
) : BookingPeriod {

	// internal
	private var _balance = 0.0
	private val _bookings = mutableListOf<Booking>()
	private var _isReconciled = false

	override fun getPosition() = position
	override fun getDate() = date
	override fun isReconciled() = _isReconciled
	override fun getBalance() = _balance
	override fun getBookings() = _bookings.toList()
	override fun getTurnover() = _bookings.stream()
			.filter { BookingType.TURNOVER == it.bookingKind.bookingType }
			.mapToDouble(Booking::amount)
			.sum()
	override fun getValue() = if (position.getProductType().isValuable) getBalance() else 0.0
	override fun getRefBookings(refPos: Position): List<Booking> = _bookings.stream()
			.filter { it.refPosition === refPos }
			.toList()

	override fun addBooking(booking: Booking) {
		// Once a reconciliation booking is added, any later call throws IllegalArgumentException.
		require(!_isReconciled) { "dont add booking to reconciled period" }
		val bookingType = booking.bookingKind.bookingType
		when (bookingType) {
			BookingType.RECONCILIATION -> {
				// E.g. a balance of 500 followed by a reconciliation of 480 leaves 480, not 980.
				_balance = booking.amount
				_isReconciled = true
			}
			BookingType.TURNOVER       ->
				_balance += booking.amount
		}
		_bookings.add(booking)
	}

	fun copy(date: SimDate): BookingPeriodImpl {
		val period = BookingPeriodImpl(position, date)
		// Only the balance carries over; the new period has no bookings and is not reconciled.
		period._balance = getBalance()
		return period
	}

	override fun toString(): String {
		return "BookingPeriod($date): ${"%.0f".format(getBalance())} [turnover: ${"%.0f".format(getTurnover())}" +
			(if (_bookings.isNotEmpty()) ", Bookings: $_bookings" else "") + "]"
	}
}
