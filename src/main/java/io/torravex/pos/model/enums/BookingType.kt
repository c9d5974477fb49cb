/*
 * Reconciliation sets a period's balance; turnover adds to it.
 */
package io.torravex.pos.model.enums

enum class BookingType
{
	RECONCILIATION,
	TURNOVER
}
