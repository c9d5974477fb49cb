/*
 * Returns the compo's holding balance at date.minus(1), one step before the requested date,
 * unchanged.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class PrevEomBalanceValueProvider : ValueProvider<Double> {

    override fun getValue(compo: FinancialCompo, date: SimDate): Double = compo.holding.getBalance(date.minus(1))

    override fun toString(): String = "PrevEomBalance"
}
