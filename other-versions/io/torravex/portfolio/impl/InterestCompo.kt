package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.portfolio.Position
import io.torravex.portfolio.ValueProvider
import io.torravex.portfolio.ValueProviders

/**
 * Interest income component of a position. Interest is computed on the given amount at the given rate and
 * periodicity, and the received funds are allocated as specified by the fundsAllocation parameter.
 *
 * @param position The owning position that this component is attached to.
 * @param tag The tag identifier for the component; defaults to "interest".
 * @param amount The amount interest is computed on; defaults to the previous end-of-month balance.
 * @param interestRate A value provider for the interest rate.
 * @param interestPeriodicity The frequency at which interest payments are made (e.g., monthly, quarterly, annually).
 * @param fundsAllocation Specifies where the received interest should be allocated.
 */
data class InterestCompo(
    override val position: Position,
    override val tag: String = "interest",
    override val amount: ValueProvider<Double> = ValueProviders.prevEomBalance(),
    val interestRate: ValueProvider<Double>,
    val interestPeriodicity: Periodicity,
    override val fundsAllocation: FundsAllocation
) : YieldCompoBase() {

    /**
     * The base class reads yieldRate, so interestRate only takes effect through this mapping.
     */
    override val yieldRate: ValueProvider<Double> = interestRate

    override val yieldPeriodicity: Periodicity = interestPeriodicity

    /**
     * Marks the booking as INTEREST, separate from DIVIDEND, even when the tag is customised.
     */
    override val bookingKind: BookingKind = BookingKind.INTEREST
}
