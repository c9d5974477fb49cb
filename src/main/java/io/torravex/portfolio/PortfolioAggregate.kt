/*
 * Holds dated portfolio totals and prints them, rounded to whole units, on one line.
 */
package io.torravex.portfolio

import io.torravex.util.SimDate

data class PortfolioAggregate(
    val date: SimDate,
    val assets: Double,
    val liabilities: Double,
    val yield: Double,
    val inflows: Double,
    val outflows: Double,
    val gain: Double
) {
    override fun toString(): String {
        // Plain sum: assets 1500.4 with liabilities -500.2 prints as 1000.
        val balance = assets + liabilities
        return "$date: [${"%.0f".format(balance)}, ${"%.0f".format(yield)}] " +
                "{->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, ${"%.0f".format(gain)}}"
    }
}
