package io.torravex.portfolio.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProvider
import io.torravex.util.SimDate

data class CashflowCompo(
    override val position: Position,
    override val tag: String,
    val fundsAllocation: FundsAllocation,
    val amount: ValueProvider<Double>,
    val sign: Int,
    val periodicity: Periodicity,
    val startDate: SimDate? = null,
    val endDate: SimDate? = null,
    val proRata : Boolean = true
) : PositionCompoBase()
{
    override fun handleLifecycle(date: SimDate)
    {
        // Books only on dates the periodicity marks as cashflow dates within the optional
        // start/end window.
        if (periodicity.isCashflowDate(date, startDate, endDate))
        {
            // A missing value counts as zero, so the cashflow is still booked, just with no
            // amount.
            var amount = this.amount.getValue(this as PositionCompo, date) ?: 0.0
            amount *= sign
            val sop = periodicity.startOfPeriod(date)
            // Pro rata applies only to multi-month periods whose start falls before startDate,
            // i.e. the first partial period.
            if (proRata && startDate != null && periodicity.months > 1 && sop < startDate)  // warning: startDate = Jan 15  => pro rata = 12/12 ?
                // Scales by the covered share of the period, counting the start month: a quarterly
                // 300 starting in the quarter's second month covers two months and becomes 200.
                amount = amount * (date - startDate + 1) / periodicity.months
            bookCashflow(date, amount, fundsAllocation)
        }
    }
}
