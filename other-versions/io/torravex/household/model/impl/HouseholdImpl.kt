/*
 * Runs a projection: it creates a portfolio from the holdings at the reconciliation date, then
 * advances every position one date at a time.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Holding
import io.torravex.household.model.Household
import io.torravex.household.model.Person
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.createPortfolio

class HouseholdImpl(
    override val persons: List<Person>,
    override val reconDate: SimDate,
    override val holdings: List<Holding>) : Household {
    override fun calcProjection(endDate: SimDate): Portfolio {
        val portfolio = createPortfolio(reconDate, holdings)

        // Stepping starts the day after reconDate, because the portfolio already holds the state
        // at reconDate.
        for (date in (reconDate + 1)..endDate) {
            // For each date, every position's own lifecycle runs before any portfolio-level step,
            // so the second pass sees all positions already updated for that date.
            portfolio.positions.forEach { position -> position.handlePositionLifecycle(date) }
            portfolio.positions.forEach { position -> position.handlePortfolioLifecycle(date) }
        }
        return portfolio
    }
}
