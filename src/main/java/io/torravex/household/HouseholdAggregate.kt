/*
 * Captures a whole household's assets, liabilities, yield and flows on one date as an immutable
 * value.
 */
package io.torravex.household

import io.torravex.util.SimDate

/**
 * Snapshot of a household at a point in time.
 */
data class HouseholdAggregate(
    val date: SimDate,
    val assets: Double,
    val liabilities: Double,
    val yield: Double,
    val inflows: Double,
    val outflows: Double,
    val gain: Double
) {
    /**
     * Brackets hold the stock values and braces hold the flows; amounts print without decimals, so
     * 0.4 shows as 0.
     */
    override fun toString(): String =
        "$date: [${"%.0f".format(assets)}, ${"%.0f".format(liabilities)}, ${"%.0f".format(yield)}] {->${"%.0f".format(inflows)}, ${"%.0f".format(outflows)}->, ${"%.0f".format(gain)}}"
}
