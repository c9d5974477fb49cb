/*
 * Returns the holding balance one step before the start of the given date's year, via
 * date.startOfYear().minus(1).
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class PrevEoyBalanceValueProvider : ValueProvider<Double> {

    override fun getValue(compo: FinancialCompo, date: SimDate): Double = compo.holding.getBalance(date.startOfYear().minus(1))

    override fun toString(): String = "PrevEoyBalance"
}
