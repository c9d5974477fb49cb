/*
 * Holds one period's assets, liabilities, inflows, outflows, gain and bookings as mutable totals,
 * and renders them as a compact line of text.
 */
package io.torravex.engine

/**
 * Reflects the details of a [Household] in a given period.
 */
data class HouseholdPeriod(
    val date: SimDate,
    var assets: Double = 0.0,
    var liabilities: Double = 0.0,
    var inflows: Double = 0.0,
    var outflows: Double = 0.0,
    var gain: Double = 0.0,
    val bookings: MutableList<Booking> = mutableListOf()
) {

    override fun toString(): String {
        // Each amount is rounded to a whole number, so assets of 1234.6 print as 1235.
        return "$date: [${"%.0f".format(assets)}, ${"%.0f".format(liabilities)}] {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, ↕${"%.0f".format(gain)}} $bookings"
    }
}
