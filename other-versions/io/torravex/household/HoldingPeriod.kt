package io.torravex.household

import io.torravex.util.SimDate

/**
 * @return a representation of the holding as at the given date
 */
data class HoldingPeriod(
        /**
         * @return the holding information belongs to
         */
        val holding: Holding,
        /**
         * @return the date information is relevant
         */
        val date: SimDate,
        /**
         * @return balance of the holding on the date
         */
        var balance: Double = 0.0,
        /**
         * @return inflows of the holding on the date
         */
        var inflows: Double = 0.0,
        /**
         * @return outflows of the holding on the date
         */
        var outflows: Double = 0.0,
        /**
         * @return gain of the holding on the date
         */
        var gain: Double = 0.0,
        /**
         * @return the bookings on the holding on the date
         */
        val bookings: MutableList<Booking> = mutableListOf())
{

    /**
     * Amounts are rounded to whole units, so 1234.56 prints as 1235; the arrows mark inflows,
     * outflows and the gain.
     */
    override fun toString(): String = "$date: ${holding.tag} [${"%.0f".format(balance)}] {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, \u2195${"%.0f".format(gain)}} $bookings"

}
