package io.torravex.compo.impl

import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.base.YieldCompoBase
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.env.Timeserie
import io.torravex.holding.Holding
import io.torravex.holding.Valuable

/**
 * A financial component of type "Dividend" representing a simple
 * income provided by a share-like holding periodically. Typical
 * dividend payment frequencies are monthly, quarterly or annually.
 * The amount paid depends on the previous end-of-month balance
 * multiplied by the annual dividend percentage rate (yield). The
 * total dividend payment in total may apply for internal reinvestment
 * or external cash.
 */
data class DividendCompo(
    override val holding: Valuable,
    val dividendYield: Timeserie<Double>,
    val dividendAllocation: Double = 100.0,
    val dividendPeriodicity: Periodicity,
    override val fundsUtilisation: FundsUtilisation
) : YieldCompoBase() {

    /* Initializes amount provide */
    override val tag = "dividend"
    /**
     * The dividend base is the previous end-of-month balance, so a payment never reflects bookings
     * made in the current month.
     */
    override val amount: ValueProvider<Double> = ValueProviders.prevEomBalance()
    override val yieldRate= dividendYield
    /**
     * Share of the dividend that is allocated, defaulting to 100.0, so the full dividend by
     * default.
     */
    override val yieldAllocation = dividendAllocation
    override val yieldPeriodicity = dividendPeriodicity
    override val bookingKind = BookingKind.DIVIDEND
    /**
     * It stays null unless set inside this class, so dividends have no own end date and only the
     * holding's dates bound them.
     */
    override var endDate: SimDate? = null
        private set

    init {
        generateTrace()
    }

}
