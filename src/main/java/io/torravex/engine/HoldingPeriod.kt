/*
 * Holds one holding's figures for one period date. The balance, inflow, outflow and gain fields
 * are mutable running totals. The bookings list collects the postings behind them.
 */
package io.torravex.engine

import io.torravex.holding.Holding

data class HoldingPeriod(
    val date: SimDate,
    val holding: Holding,
    var balance: Double = 0.0,
    var inflows: Double = 0.0,
    var outflows: Double = 0.0,
    var gain: Double = 0.0,
    val bookings: MutableList<Booking> = mutableListOf()
) {
    /**
     * All four totals print rounded to whole numbers, with ↕ marking gain.
     */
    override fun toString(): String {
        return "$date: ${holding.tag} [${"%.0f".format(balance)}]" +
                " {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, \u2195${"%.0f".format(gain)}} " +
                "$bookings"
    }
}
