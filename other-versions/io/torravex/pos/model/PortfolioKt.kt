/*
 * Builds a portfolio for a reconciliation date, then creates one position per holding, each bound
 * to that new portfolio.
 */
@file:JvmName("PortfolioKt")

package io.torravex.pos.model

import io.torravex.household.model.Holding
import io.torravex.pos.model.impl.PortfolioImpl

fun createPortfolio(reconDate: SimDate, holdings: List<Holding>): Portfolio {
    val portfolio = PortfolioImpl(reconDate)
    // The portfolio must exist before the holdings are mapped, because each created position
    // receives it.
    portfolio.setPositions(holdings.map { it.createPosition(portfolio) })

    return portfolio
}
