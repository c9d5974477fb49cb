/*
 * Gathers factory functions that build value providers, plus an object-wide total and available
 * profit that only profitShare's providers read. These profit fields are global to the object, so
 * every profitShare provider sees the latest values set through the setters.
 */
package io.torravex.compo

import io.torravex.enums.Periodicity
import io.torravex.holding.Holding
import kotlin.math.min

object ValueProviders {

    @JvmStatic
    fun <T> constValue(value: T): ValueProvider<T> = ConstValueProvider(value)

    @JvmStatic
    fun currentRelativeValue(percentage: Double, holding: Holding? = null): ValueProvider<Double> = CurrentRelativeValueProvider(percentage, holding)

    /**
     * One shared instance that always yields 0.0.
     */
    @JvmStatic
    val Zero: ValueProvider<Double> = constValue(0.0)

    @JvmStatic
    fun averageBalanceFeeValue(percentage: Double, periodicity: Periodicity): ValueProvider<Double> = AverageBalanceFeeValueProvider(percentage, periodicity)

    /**
     * Read when a profitShare provider is evaluated, not when it is created, so the setters must
     * run before evaluation.
     */
    private var totalProfit: Double = 0.0

    private var availableProfit: Double = 0.0

    fun setTotalProfit(value: Double) {
        totalProfit = value
    }

    fun setAvailableProfit(value: Double) {
        availableProfit = value
    }

    @JvmStatic
    fun prevEoyBalance(): ValueProvider<Double> = PrevEoyBalanceValueProvider()

    @JvmStatic
    fun prevEomBalance(): ValueProvider<Double> = PrevEomBalanceValueProvider()

    @JvmStatic
    fun prevEomCreditBalance(): ValueProvider<Double> = PrevEomCreditBalanceValueProvider()

    @JvmStatic
    fun prevEomDebitBalance(): ValueProvider<Double> = PrevEomDebitBalanceValueProvider()

    // Values up to 1.0 are a share of the total profit, larger values an absolute amount; capped by the available profit.
    @JvmStatic
    fun profitShare(value: Double): ValueProvider<Double> = ValueProvider { _, _ ->
        val profit = if (value <= 1.0) value * totalProfit else value
        // E.g. 0.25 with a total of 800 gives 200, cut to 150 if only 150 is available; 500 with
        // 300 available gives 300.
        min(profit, availableProfit)
    }

    @JvmStatic
    fun partialValue(amount: ValueProvider<Double>, percentage: Double): ValueProvider<Double> = PartialValueValueProvider(amount, percentage)
}
