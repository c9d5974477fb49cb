/*
 * Carries a portfolio projection's output as one immutable value: reconDate to endDate,
 * periodicity, positions with pocketMoney and externalMoney kept separate, both aggregate lists,
 * and bookings.
 */
package io.torravex.portfolio

import io.torravex.enums.Periodicity
import io.torravex.util.SimDate

data class PortfolioProjectionResult (
    val reconDate: SimDate,
    val endDate: SimDate,
    val periodicity: Periodicity,
    val positions: List<Position>,
    val pocketMoney: Position,
    val externalMoney: Position,
    val portfolioAggregates: List<PortfolioAggregate>,
    val positionAggregates: List<PositionAggregate>,
    val bookings: List<PositionBooking>
)
