package io.torravex.pos.model.impl

import io.torravex.pos.model.Booking
import io.torravex.pos.model.BookingPeriod
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.enums.BookingType

class BookingPeriodImpl(
	override val position: Position,
	override val date: SimDate
) : BookingPeriod {

	// internal
	private var _balance = 0.0
	private val _bookings = mutableListOf<Booking>()
	private var _isReconciled = false

	override val isReconciled
		get() = _isReconciled
	override val balance
		get() = _balance
	override val bookings
		get() = _bookings.toList()
	override val turnover
		get() = _bookings.stream()
			.filter { BookingType.TURNOVER == it.bookingKind.bookingType }
			.mapToDouble(Booking::amount)
			.sum()
	override val value
		get() = if (position.productType.isValuable) balance else 0.0
	/**
	 * Matches by identity, not equality.
	 */
	override fun getRefBookings(refPos: Position): List<Booking> = _bookings.stream()
			.filter { it.refPosition === refPos }
			.toList()

	override fun addBooking(booking: Booking) {
		// A reconciled period's balance is final; later bookings would make it inconsistent.
		require(!_isReconciled) { "dont add booking to reconciled period" }
		val bookingType = booking.bookingKind.bookingType
		when (bookingType) {
			BookingType.RECONCILIATION -> {
				// Reconciliation replaces the balance rather than adding, so earlier turnover no
				// longer counts.
				_balance = booking.amount
				_isReconciled = true
			}
			BookingType.TURNOVER       ->
				_balance += booking.amount
		}
		_bookings.add(booking)
	}

	fun copy(date: SimDate): BookingPeriodImpl {
		// Only the balance carries over; the new period starts without bookings and unreconciled.
		val period = BookingPeriodImpl(position, date)
		period._balance = balance
		return period
	}

	override fun toString(): String {
		return "BookingPeriod($date): ${"%.0f".format(balance)} [turnover: ${"%.0f".format(turnover)}" +
			(if (_bookings.isNotEmpty()) ", Bookings: $_bookings" else "") + "]"
	}
}
