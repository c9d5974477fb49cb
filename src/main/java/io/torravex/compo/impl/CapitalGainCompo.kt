/*
 * Accrues a capital gain on a valuable holding from the prevEomBalance provider and a rate time
 * series. The gain is booked on the holding itself at each period end, yearly by default, and the
 * pending sum is exposed as yield.
 */
package io.torravex.compo.impl

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProviders
import io.torravex.compo.base.CompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.env.Timeserie
import io.torravex.holding.Valuable

///////////////////////////////////////////////////////////////////////////////
data class CapitalGainCompo(

  override val holding:Valuable,
  val capitalGainRate:Timeserie<Double>,
  val capitalGainAllocation:Double = 100.0,
  val capitalGainPeriodicity:Periodicity = Periodicity.YEARLY,

  ) : CompoBase(), FinancialCompo {


  override val tag = "capitalGain"


  ///////////////////////////////////////////////////////////////////////////////
  val amount = ValueProviders .prevEomBalance()


  ///////////////////////////////////////////////////////////////////////////////
  init {
    // Initializers run in declaration order, so tag and amount are set before this trace runs.
    // Moving this block above them would log them unset.
    generateTrace()
  }

  private var capitalGain = 0.0;


  ///////////////////////////////////////////////////////////////////////////////
  override val yield get() = capitalGain;


  ///////////////////////////////////////////////////////////////////////////////
  override fun handleLifecycle( date:SimDate ) {

    // Unlike YieldCompoBase, accrual starts on the acquisition date itself.
    val startDate = holding .acquisitionDate   ?: SimDate .MAX
    val endDate   = holding .dispositionDate   ?: SimDate .MAX

    // This return does not reset capitalGain, so a pending amount is kept.
    if ( !date.isBetween( startDate, endDate ) ) return

    // Example: balance 100000, rate 6 and allocation 100 give 100000 × 0.06 × 1 / 12 = 500 per
    // step.
    capitalGain += ( amount.getValue( this, date ) ?: 0.0 ) * ( capitalGainRate.getValue( date ) / 100 ) * ( capitalGainAllocation / 100 ) / 12

    if ( capitalGainPeriodicity.isEndOfPeriod( date ) ) {
      holding .bookCapitalGain(
        date = date,
        amount = capitalGain ,
        trigHolding = holding,
        trigCompo = tag,
      )

      capitalGain = 0.0
    }

  }


}
