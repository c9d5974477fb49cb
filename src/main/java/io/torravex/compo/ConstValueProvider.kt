/*
 * Returns the same stored value for every compo and date, ignoring both arguments.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class ConstValueProvider<T>(private val value: T) : ValueProvider<T> {

    override fun getValue(compo: FinancialCompo, date: SimDate): T = value

    override fun toString(): String = "Constant($value)"
}
