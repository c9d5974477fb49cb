package io.torravex.compo.impl

import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.base.YieldCompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.env.Timeserie
import io.torravex.holding.Valuable

/**
 * apply a generic interest rate/yield to an arbitrary amount
 *
 * param amount the amount to calculate interest for. Defaults to the balance of the associated holding directly.
 * param interestRate the interest rate to apply
 * param interestAllocation ratio of interest to allocate to the holding (in percent, 0-100%)
 * param interestPeriodicity how often to credit interest to the holding
 */
data class InterestCompo (
        override val holding: Valuable,
        override val tag : String = "interest",

        /**
         * the amount to apply interest to.
         */
        override val amount : ValueProvider<Double> = ValueProviders.prevEomBalance(), // fall back to the holding balance directly


        /**
         * generic interest rate for an interest bearing holding (in %).
         */
        val interestRate: Timeserie<Double>,

        val interestAllocation: Double = 100.0, // allocate all interest

        /**
         * frequency of interest payment to the holding
         */
        val interestPeriodicity : Periodicity,

        override val fundsUtilisation : FundsUtilisation,
        override val endDate: SimDate? = null

) : YieldCompoBase() {

    /**
     * Maps the interest-specific constructor parameters onto the generic yield members, so the
     * shared yield logic in the base class applies them with interest semantics.
     */
    override val yieldRate = interestRate
    override val yieldAllocation = interestAllocation
    override val yieldPeriodicity = interestPeriodicity
    /**
     * Bookings made by this component are tagged as interest, which keeps them apart from other
     * yield kinds.
     */
    override val bookingKind = BookingKind.INTEREST

    /**
     * Runs after the overrides above are initialised, so the trace sees the final rate, allocation
     * and periodicity; moving it above them would trace unset values.
     */
    init {
        generateTrace()
    }


}
