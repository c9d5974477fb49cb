/*
 * Returns the holding balance at date.minus(1) floored at zero, so negative balances yield 0.0 and
 * positives pass.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class PrevEomCreditBalanceValueProvider : ValueProvider<Double> {

    override fun getValue(compo: FinancialCompo, date: SimDate): Double = compo.holding.getBalance(date.minus(1)).coerceAtLeast(0.0)

    override fun toString(): String = "PrevEomCreditBalance"
}
