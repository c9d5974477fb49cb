/*
 * Adds one month's share of an annual percentage yield on each lifecycle call, and books yield on
 * the dates the periodicity reports as cashflow dates.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.ValueProvider
import io.torravex.util.SimDate

/**
 * Yield component
 */
data class YieldCompo(
    override val position: Position,
    override val tag: String,
    val amount: ValueProvider<Double>,
    val yieldRate: ValueProvider<Double>,
    val yieldPeriodicity: Periodicity,
    val bookingKind: BookingKind,
    val fundsAllocation: FundsAllocation,
) : PositionCompoBase() {
    override fun handleLifecycle(date: SimDate) {
        // accumulate yield on a monthly basis
        val amountVal = amount.getValue(this, date) ?: 0.0
        val yieldRateVal = yieldRate.getValue(this, date) ?: 0.0
        // The rate is an annual percent: amount 1200 at rate 5 gives 1200*5/100/12 = 5.0. A null
        // amount or rate counts as zero.
        val yield = (amountVal * yieldRateVal/100)/12.0
        addYield(yield)

        // Yield is added on every call but booked only on cashflow dates.
        if(yieldPeriodicity.isCashflowDate(date)) {
            bookYield(date, bookingKind, fundsAllocation)
        }
    }
}
