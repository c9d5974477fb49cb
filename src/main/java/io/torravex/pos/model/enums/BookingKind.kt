/*
 * Ties each booking kind to the booking type that decides how a period applies it.
 */
package io.torravex.pos.model.enums

enum class BookingKind(val bookingType: BookingType)
{
	RECONCILE(BookingType.RECONCILIATION),
	TURNOVER(BookingType.TURNOVER),
	TRANSFER(BookingType.TURNOVER),
	INTEREST(BookingType.TURNOVER),
	DIVIDEND(BookingType.TURNOVER),
	CAPITAL_GAIN(BookingType.TURNOVER);
}
