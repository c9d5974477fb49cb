/*
 * Returns a percentage of a holding's balance at the given date, using the compo's own holding
 * when none was supplied.
 */
package io.torravex.compo

import io.torravex.engine.SimDate
import io.torravex.holding.Holding

internal class CurrentRelativeValueProvider(private val percentage: Double, private val holding: Holding?) : ValueProvider<Double> {

    override fun getValue(compo: FinancialCompo, date: SimDate): Double {
        val balanceHolding = holding ?: compo.holding
        // E.g. 5% of a 2000 balance gives 100.
        return balanceHolding.getBalance(date) * percentage/100
    }

    override fun toString(): String = "CurrentRelative($percentage%, ${holding?.tag ?: "null"})"
}
