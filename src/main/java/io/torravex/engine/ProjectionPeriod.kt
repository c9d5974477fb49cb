package io.torravex.engine

import io.torravex.holding.Holding

/**
 * Result of a single period in the projection.
 *
 * @param profit taxable profit or loss.
 * @param taxInfo tax information for the period.
 */
data class ProjectionPeriod(
    val date : SimDate,
    val bookings : MutableList<Booking>,
    val holdings : Map<Holding, HoldingPeriod>,
    var profit : Double = 0.0,
    var taxInfo : TaxInfo?
) {

    /**
     * Sums holding balances for the period, leaving out holdings flagged as external cash; an
     * empty holdings map yields 0.0.
     */
    fun balance(): Double {
            return holdings
                .filterValues { !it.holding.isExternalCash() }
                .map { it.value.balance }.sum()
    }

    /**
     * Sums booking amounts, skipping bookings on external-cash holdings, so positive and negative
     * amounts net out.
     */
    fun turnover(): Double {
        return bookings
            .filter { !it.holding.isExternalCash() }
            .sumOf { it.amount }
    }

}
