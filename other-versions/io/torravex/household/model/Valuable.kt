/*
 * Gives a holding a balance at the reconciliation date, which is recorded on its position when the
 * position is created.
 */
package io.torravex.household.model

import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position

interface Valuable : Holding {
    val reconBalance: Double
    override fun createPosition(portfolio: Portfolio): Position =
        super.createPosition(portfolio).apply {
            // A balance of exactly zero adds no reconciliation entry.
            if (reconBalance != 0.0)
                addReconciliation(portfolio.reconDate, reconBalance)
        }
}
