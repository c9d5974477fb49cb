/*
 * Accrues yield on a position on every lifecycle call and pays out the running total on the yield
 * periodicity's cashflow dates. The private accrual total is the only state; accrual exposes it
 * and each payout clears it.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.ValueProvider
import io.torravex.util.SimDate

abstract class YieldCompoBase : PositionCompoBase() {

    abstract val amount: ValueProvider<Double>
    abstract val yieldRate: ValueProvider<Double>
    abstract val yieldPeriodicity: Periodicity
    abstract val bookingKind: BookingKind
    abstract val fundsAllocation: FundsAllocation

    override val accrual: Double
        get() = accrualTotal

    private var accrualTotal = 0.0

    override fun handleLifecycle(date: SimDate) {
        val amount = amount.getValue(this, date) ?: 0.0
        val yield  = yieldRate.getValue(this, date) ?: 0.0
        // The rate is an annual percentage taken one twelfth per call: amount 12000 at rate 5 adds
        // 12000 * 5 / 100 / 12 = 50.
        val yieldAmount = amount * yield / 100 / 12
        addAccrual(yieldAmount)
        if (yieldPeriodicity.isCashflowDate(date)) {
            bookYield(date, bookingKind, fundsAllocation)
        }
    }

    private fun addAccrual(delta: Double) {
        accrualTotal += delta
    }

    private fun bookYield(date: SimDate, bookingKind: BookingKind, fundsAllocation: FundsAllocation) {
        // A zero total books nothing and also skips the reset.
        if (accrualTotal == 0.0) {
            return
        }
        // COMPOUND credits this position and other allocations credit internal cash; in both cases
        // external cash takes the offsetting negative entry.
        if (fundsAllocation == FundsAllocation.COMPOUND) {
            position.bookTurnover(date, bookingKind, accrualTotal, portfolio.externalCash, this)
            portfolio.externalCash.bookTurnover(date, bookingKind, -accrualTotal, position, this)
        } else {
            portfolio.internalCash.bookTurnover(date, bookingKind, accrualTotal, portfolio.externalCash, this)
            portfolio.externalCash.bookTurnover(date, bookingKind, -accrualTotal, portfolio.internalCash, this)
        }
        accrualTotal = 0.0
    }

}
