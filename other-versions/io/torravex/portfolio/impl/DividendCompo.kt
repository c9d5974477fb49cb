package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.ValueProvider
import io.torravex.portfolio.ValueProviders

/**
 * Dividend income component of a position. Dividends are computed on the previous end-of-month balance at the
 * given yield and periodicity, and the received funds are allocated as specified by the fundsAllocation parameter.
 *
 * @param position The owning position that this component is attached to.
 * @param dividendYield The dividend yield rate.
 * @param dividendPeriodicity The frequency at which dividends are paid out (e.g., monthly, quarterly, annually).
 * @param fundsAllocation Specifies where the received dividends should be allocated.
 */
data class DividendCompo(
    override val position: Position,
    val dividendYield: ValueProvider<Double>,
    val dividendPeriodicity: Periodicity,
    override val fundsAllocation: FundsAllocation
) : YieldCompoBase() {
    override val tag = "dividend"

    /**
     * Fixed to the previous end-of-month balance, unlike InterestCompo where the base can be
     * overridden; dividends never use the current, partly booked balance.
     */
    override val amount: ValueProvider<Double> = ValueProviders.prevEomBalance()

    /**
     * The base class reads yieldRate rather than dividendYield, so this mapping is what makes the
     * constructor parameter take effect.
     */
    override val yieldRate: ValueProvider<Double> = dividendYield

    override val yieldPeriodicity: Periodicity = dividendPeriodicity

    /**
     * Marks the booking as DIVIDEND so it can be told apart from interest bookings.
     */
    override val bookingKind: BookingKind = BookingKind.DIVIDEND

}
