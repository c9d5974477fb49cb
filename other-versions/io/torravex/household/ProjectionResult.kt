/*
 * Bundles one household projection's output: its date span, periodicity, holdings with pocketMoney
 * and externalMoney held apart, aggregates and bookings.
 */
package io.torravex.household

import io.torravex.enums.Periodicity
import io.torravex.util.SimDate

data class ProjectionResult (
    val reconDate: SimDate,
    val endDate: SimDate,
    val periodicity: Periodicity,
    val holdings: List<Holding>,
    val pocketMoney: Holding,
    val externalMoney: Holding,
    val householdAggregates: List<HouseholdAggregate>,
    val holdingAggregates: List<HoldingAggregate>,
    val bookings: List<Booking>
)
