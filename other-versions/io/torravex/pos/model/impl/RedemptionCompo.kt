/*
 * Carries the settings of a redemption component for a position: its date range, periodicity,
 * revenue allocation and value providers for amount and rate, and inherits the booking helpers of
 * its base class.
 */
package io.torravex.pos.model.impl

import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider
import io.torravex.pos.model.enums.Periodicity

data class RedemptionCompo(

        override val position: Position,

        override val tag: String,

        val startDate: SimDate,

        val endDate: SimDate,

        val periodicity: Periodicity,

        val revenueAllocation: RevenueAllocation,

        val amount: ValueProvider<Double>,

        val redemptionRate: ValueProvider<Double>

) :
        PositionCompoBase() {


    override fun handleLifecycle(date: SimDate) {
    }

}
