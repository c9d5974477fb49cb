/*
 * Books a periodic adjustment between the household's internal cash and a counter holding, which
 * defaults to the household's external cash. At each period end the provided amount is read,
 * negated for incoming flows, and passed to bookAdjustment with this compo's holding and tag as
 * the trigger.
 */
package io.torravex.compo.impl

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.base.CompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase

///////////////////////////////////////////////////////////////////////////////
data class AdjustmentCompo(

  override val holding:Holding,
  override val tag:String,
  val counterHolding:Holding = holding.household.externalCash,
  val amount:ValueProvider<Double>,
  val direction:FlowDirection = DEFAULT_FLOW_DIRECTION,
  val periodicity: Periodicity,
  override val projectionPhase:ProjectionPhase,
  val startDate:SimDate? = null,
  val endDate:SimDate? = null,

  ) : CompoBase(), FinancialCompo  {

  init {
    // holding and tag are constructor properties, so they are already set when this trace runs.
    generateTrace()
  }


  ///////////////////////////////////////////////////////////////////////////////
  override fun handleLifecycle(date: SimDate) {
    if (periodicity.isEndOfPeriod(date, startDate, endDate)) {
      var flow = amount.getValue(this, date) ?: 0.0

      if ( direction == FlowDirection.INCOMING )
        // Example: an amount of 500 with INCOMING books −500. A null amount books 0.
        flow *= -1.0;

      household.internalCash.bookAdjustment(

        date = date,
        amount = flow,
        counterHolding = counterHolding,
        trigHolding = holding,
        trigCompo = tag,

      );
    }
  }


  ///////////////////////////////////////////////////////////////////////////////
  companion object {

    val DEFAULT_FLOW_DIRECTION = FlowDirection.OUTGOING;

  }

}
