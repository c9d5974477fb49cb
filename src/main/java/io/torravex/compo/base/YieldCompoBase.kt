/*
 * Accrues a monthly yield on a valuable holding and books it at each period end, either back into
 * the holding or into the household's internal cash. Each handleLifecycle call adds to the running
 * yield and records it by date so that getYield can return it later.
 */
package io.torravex.compo.base

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.env.Timeserie
import io.torravex.holding.Valuable

///////////////////////////////////////////////////////////////////////////////
abstract class YieldCompoBase : CompoBase(), FinancialCompo {

  abstract override val holding: Valuable

  abstract val amount:ValueProvider<Double>
  abstract val yieldRate: Timeserie<Double>
  abstract val yieldAllocation: Double
  abstract val yieldPeriodicity: Periodicity
  abstract val bookingKind: BookingKind
  abstract val fundsUtilisation: FundsUtilisation
  abstract val endDate:SimDate ?


  ///////////////////////////////////////////////////////////////////////////////
  final override var yield = 0.0
    private set

  private val yields = mutableMapOf<SimDate, Double>()


  ///////////////////////////////////////////////////////////////////////////////
  override fun getYield(date: SimDate) = yields .getOrDefault(date, 0.0)


  ///////////////////////////////////////////////////////////////////////////////
  override fun handleLifecycle(date: SimDate) {
    // Accrual starts the day after acquisition. With no acquisition date the start is MAX, so
    // nothing accrues.
    val startDate = holding .acquisitionDate ?.plus( 1 ) ?: SimDate.MAX
    val endDate = SimDate.min( this.endDate, holding .dispositionDate, SimDate.MAX )

    if (date.isBetween(startDate, endDate)) {
      // accrue the monthly share of the yearly yield rate
      yield += (amount.getValue(this, date) ?: 0.0) * (yieldRate.getValue(date) / 100) * (yieldAllocation / 100) / 12

      // Example: amount 12000, rate 5 and allocation 100 give 12000 × 0.05 × 1 / 12 = 50 per step.
      // At period end the sum is booked, then reset.
      if (yieldPeriodicity.isEndOfPeriod(date, null, this.endDate)) {
        (
          if (fundsUtilisation == FundsUtilisation.COMPOUND) holding
          else household.internalCash
        ).bookCashflow(
          date = date,
          bookingKind = bookingKind,
          amount = yield,
          trigHolding = holding,
          trigCompo = tag,
        )
        yield = 0.0
      }
    } else if (yield != 0.0)
      // Outside the window, any pending yield is dropped without being booked.
      yield = 0.0

    // The value is stored after booking, so a booking date records 0.0. Dates never processed
    // return 0.0.
    yields [date] = yield
  }


}
