/*
 * Returns the holding balance at date.minus(1) capped at zero, so positive balances become 0.0 and
 * negative ones remain.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class PrevEomDebitBalanceValueProvider : ValueProvider<Double> {

    override fun getValue(compo: FinancialCompo, date: SimDate): Double = compo.holding.getBalance(date.minus(1)).coerceAtMost(0.0)

    override fun toString(): String = "PrevEomDebitBalance"
}
