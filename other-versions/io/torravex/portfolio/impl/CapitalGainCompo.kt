/*
 * Supplies the capital-gain settings of a YieldCompoBase subclass: a given rate and periodicity
 * (yearly by default), COMPOUND funds allocation and CAPITAL_GAIN bookings.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.ValueProvider
import io.torravex.portfolio.ValueProviders

data class CapitalGainCompo(
    override val position: Position,
    val capitalGainRate: ValueProvider<Double>,
    val capitalGainPeriodicity: Periodicity = Periodicity.YEARLY
) : YieldCompoBase()
{
    override val tag = "capitalGain"
    /**
     * The base amount is the previous end-of-month balance, not a fixed sum.
     */
    override val amount = ValueProviders.prevEomBalance()
    override val yieldRate = capitalGainRate
    override val yieldPeriodicity = capitalGainPeriodicity
    override val fundsAllocation = FundsAllocation.COMPOUND
    override val bookingKind = BookingKind.CAPITAL_GAIN
}
