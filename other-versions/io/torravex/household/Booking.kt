package io.torravex.household

import io.torravex.enums.BookingKind
import io.torravex.util.SimDate

/**
 * A single booking entry with a value and date
 */
interface Booking {

    /**
     * @return holding that booking entry applies to
     */
    val holding: Holding

    /**
     * @return date that booking entry applies
     */
    val date: SimDate

    /**
     * @return booking kind of the entry
     */
    val bookingKind: BookingKind

    /**
     * @return amount of the booking entry
     */
    val amount: Double

}
