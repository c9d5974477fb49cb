/*
 * Books a dividend accrual each lifecycle step from a date-dependent yield, flagged for
 * reinvestment only when the allocation is REINVESTMENT.
 */
package io.torravex.pos.model.impl

import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider

data class DividendCompo(
    override val position: Position,
    override val tag: String,
    val revenueAllocation: RevenueAllocation,
    val dividendYield: ValueProvider<Double>,
) : PositionCompoBase() {

    override fun handleLifecycle(date: SimDate) {
        val amount = position.getBalance(date.startOfYear() - 1)
        val dividendYield = dividendYield.getValue(date)
        // The yield is treated as a percent split in twelve: a balance of 12000 at 3 gives 12000 *
        // 3 / 100 / 12 = 30.
        val accrual = amount * dividendYield / 100 / 12
        bookDividendAccrual(date, accrual, RevenueAllocation.REINVESTMENT == revenueAllocation)
    }
}
