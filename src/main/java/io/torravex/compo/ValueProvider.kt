/*
 * Computes a possibly null value of type T for a compo and date; as a fun interface it accepts
 * lambdas.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

fun interface ValueProvider<T> {

    fun getValue(compo: FinancialCompo, date: SimDate): T?
}
