package io.torravex.holding.impl.core

/**
 * Representation of an asset allocation.
 *
 * @property cashPart the cash part of the allocation as a percentage of the total
 * @property bondPart the bond part of the allocation as a percentage of the total
 * @property stockPart the stock part of the allocation as a percentage of the total
 */
data class AssetAllocation(

    /** the cash part of the allocation as a percentage of the total */
    val cashPart: Double = 0.0,

    /** the bond part of the allocation as a percentage of the total */
    val bondPart: Double = 0.0,

    /** the stock part of the allocation as a percentage of the total */
    val stockPart: Double = 0.0
)
