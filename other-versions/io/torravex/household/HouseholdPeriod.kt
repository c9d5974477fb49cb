package io.torravex.household

import io.torravex.util.SimDate

/**
 * @return an aggregated representation of the household as at the given date
 */
data class HouseholdPeriod(
        /**
         * @return the date information is relevant
         */
        val date: SimDate,
        /**
         * @return assets of the household on the date
         */
        var assets: Double = 0.0,
        /**
         * @return liabilities of the household on the date
         */
        var liabilities: Double = 0.0,
        /**
         * @return inflows of the household on the date
         */
        var inflows: Double = 0.0,
        /**
         * @return outflows of the household on the date
         */
        var outflows: Double = 0.0,
        /**
         * @return gain of the household on the date
         */
        var gain: Double = 0.0,
        /**
         * @return the bookings on the household on the date
         */
        val bookings: MutableList<Booking> = mutableListOf())
{

    /**
     * Same layout as HoldingPeriod.toString, except that assets and liabilities stand in for a
     * single balance; each amount is printed with no decimals, so 99.5 prints as 100 under HALF_UP
     * rounding.
     */
    override fun toString(): String = "$date: [${"%.0f".format(assets)}, ${"%.0f".format(liabilities)}] {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, \u2195${"%.0f".format(gain)}} $bookings"

}
