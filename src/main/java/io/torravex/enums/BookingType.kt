package io.torravex.enums

/**
 * Category of a booking. Each [BookingKind] (e.g. CASHFLOW, INTEREST, DIVIDEND)
 * maps to one of these.
 */
enum class BookingType {
    RECONCILE,
    TRANSFER,
    ADJUSTMENT,
    CASHFLOW,
    CAPITAL_GAIN,
}
