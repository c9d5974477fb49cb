/*
 * Computes a fee from a yearly percentage, one twelfth per past date, applied to the compo's
 * holding balances over the periodicity's months.
 */
package io.torravex.compo

import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity

internal class AverageBalanceFeeValueProvider(private var percentage: Double, private var periodicity: Periodicity) : ValueProvider<Double> {

    /**
     * E.g. 1.2% with months 3 and balances of 1000 gives 3 × 1.0 = 3.0.
     */
    override fun getValue(compo: FinancialCompo, date: SimDate): Double = (1..periodicity.months).sumOf { compo.holding.getBalance(date.minus(it)) * percentage/100/12 }

    override fun toString(): String = "AverageBalanceFee($percentage, $periodicity)"
}
