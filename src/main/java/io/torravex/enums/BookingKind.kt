/*
 * Tags each booking kind with a four-letter code and the BookingType it falls under.
 */
package io.torravex.enums

enum class BookingKind(val bookingType: BookingType, val code: String) {
    RECONCILE(BookingType.RECONCILE, "RECN"),

    TRANSFER(BookingType.TRANSFER, "XFER"),

    ADJUSTMENT(BookingType.ADJUSTMENT, "ADJU"),

    /**
     * INTEREST and DIVIDEND share CASHFLOW's type.
     */
    CASHFLOW(BookingType.CASHFLOW, "CASH"),
    INTEREST(BookingType.CASHFLOW, "INTR"),
    DIVIDEND(BookingType.CASHFLOW, "DIVI"),

    CAPITAL_GAIN(BookingType.CAPITAL_GAIN, "GAIN");
}
