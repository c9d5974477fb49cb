/*
 * Scales another provider's result by a percentage, treating a null result as zero.
 */
package io.torravex.compo

import io.torravex.engine.SimDate

internal class PartialValueValueProvider(private val amount: ValueProvider<Double>, private var percentage: Double) : ValueProvider<Double> {

    /**
     * E.g. an amount of 400 at 25% gives 100.
     */
    override fun getValue(compo: FinancialCompo, date: SimDate): Double = (amount.getValue(compo, date) ?: 0.0) * percentage / 100

    override fun toString(): String = "PartialValue($amount, $percentage)"
}
