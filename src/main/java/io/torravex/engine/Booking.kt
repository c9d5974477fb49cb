/*
 * A booking posts an amount to a holding on a date. A reconciliation always has the fixed
 * RECONCILE kind. A lifecycle booking takes its kind from the caller and also records the optional
 * holding on the other side, plus the holding and component name that triggered it.
 */
package io.torravex.engine

import io.torravex.enums.BookingKind
import io.torravex.holding.Holding

sealed interface Booking {
    val holding: Holding
    val date: SimDate
    val bookingKind: BookingKind
    val amount: Double

    data class Reconciliation(
        override val holding: Holding,
        override val date: SimDate,
        override val amount: Double
    ) : Booking {
        override val bookingKind: BookingKind = BookingKind.RECONCILE

        /**
         * Amounts print with no decimals, so 1234.6 shows as 1235.
         */
        override fun toString(): String = "$date: ${bookingKind.code} ${holding.tag} ${"%.0f".format(amount)}"
    }

    data class Lifecycle(
        override val holding: Holding,
        override val date: SimDate,
        override val bookingKind: BookingKind,
        override val amount: Double,
        val counterHolding: Holding?,
        val trigHolding: Holding,
        val trigCompo: String
    ) : Booking {

        /**
         * A null counter-holding prints as "against null".
         */
        override fun toString(): String {
            return "$date: ${bookingKind.code} ${holding.tag} ${
                "%.0f".format(amount)
            } [against ${counterHolding?.tag}, trig by ${trigHolding.tag}.$trigCompo]"
        }
    }

}
