/*
 * Holds one holding's balance, yield, inflows, outflows and gain on a single date as an immutable
 * value with a one-line text form.
 */
package io.torravex.household

import io.torravex.util.SimDate

/**
 * Aggregate for a holding at a point in time.
 */
data class HoldingAggregate(
    val holding: Holding,
    val date: SimDate,
    val balance: Double,
    val yield: Double,
    val inflows: Double,
    val outflows: Double,
    val gain: Double
) {
    /**
     * Every amount is rounded to whole units by "%.0f", so a balance of 1234.6 prints as 1235.
     */
    override fun toString(): String =
        "$date: ${holding.tag} [${"%.0f".format(balance)}, ${"%.0f".format(yield)}] {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, ${"%.0f".format(gain)}}"
}
