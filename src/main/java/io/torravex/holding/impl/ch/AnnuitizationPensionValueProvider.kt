/*
 * Computes a constant monthly pension from the pillar-two balance just before startDate, once on
 * first request, and returns that cached value for every date.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.engine.SimDate
import kotlin.math.min

internal class AnnuitizationPensionValueProvider(
    private val pillarTwoCapital: ChProjectingPillarTwoCapital,
    private val capitalWithdrawal: Double,
    private val conversionRate: Double,
    private val startDate: SimDate
) : ValueProvider<Double> {
    private var monthlyPension: Double? = null

    override fun getValue(compo: FinancialCompo, date: SimDate): Double {
        if ( this.monthlyPension == null )
            initMonthlyPension()
        return this.monthlyPension!!
    }

    // capitalWithdrawal up to 1 is a fraction of the balance, above 1 an absolute amount
    private fun initMonthlyPension() {
        val prevEomBalance = pillarTwoCapital.getBalance(startDate.minus(1))
        // Exactly 1 withdraws the whole balance; an absolute amount is capped at the balance, so
        // the credit never goes negative.
        val annuitizationCredit = if ( capitalWithdrawal <=1 )
            prevEomBalance * (1 - capitalWithdrawal)
        else
            prevEomBalance - min(capitalWithdrawal, prevEomBalance)
        // Example: a credit of 75000 at rate 6 gives 75000 * 6 / 100 / 12 = 375 per month.
        monthlyPension = annuitizationCredit * conversionRate / 100 / 12
    }

    override fun toString(): String =
        "AnnuitizationPensionValueProvider(${pillarTwoCapital.tag}, $capitalWithdrawal, $conversionRate, $startDate)"
}
