/*
 * Books an interest accrual each lifecycle step from an amount and a rate that are both read for
 * the date, flagged for reinvestment only when the allocation is REINVESTMENT.
 */
package io.torravex.pos.model.impl

import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider

data class InterestCompo(
    override val position: Position,
    override val tag: String,
    val amount: ValueProvider<Double>,
    val interestRate: ValueProvider<Double>,
    val revenueAllocation: RevenueAllocation,
) : PositionCompoBase() {

    override fun handleLifecycle(date: SimDate) {
        val amount = amount.getValue(date)
        val interestRate = interestRate.getValue(date)
        // The rate is treated as a percent split in twelve: 5000 at 4 gives 5000 * 4 / 100 / 12 ≈
        // 16.67.
        val accrual = amount * interestRate / 100 / 12
        bookInterestAccrual(date, accrual, RevenueAllocation.REINVESTMENT == revenueAllocation)
    }
}
