/*
 * Runs a household projection by building a portfolio from the household, registering itself as
 * that portfolio's projection listener, and turning the callbacks issued during projection into
 * per-period aggregates. getProjection sets the focus (one holding or the whole household) and
 * then calls portfolio.project. The portfolio then calls back: onStartOfPeriod opens or carries
 * over a ProjectionPeriod, onBooking folds each in-focus booking into holding and household
 * figures, and onEndOfPeriod computes assets and liabilities and appends the period. The focus
 * fields, the current period and the collected list are mutable state shared by these callbacks,
 * so the code relies on the portfolio calling start, then bookings, then end for each period.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind.CAPITAL_GAIN
import io.torravex.enums.BookingKind.TRANSFER
import io.torravex.enums.BookingType.RECONCILE
import io.torravex.enums.BookingType.TURNOVER
import io.torravex.enums.Periodicity
import io.torravex.enums.Periodicity.MONTHLY
import io.torravex.enums.Periodicity.YEARLY
import io.torravex.household.Booking
import io.torravex.household.Holding
import io.torravex.household.HoldingPeriod
import io.torravex.household.Household
import io.torravex.household.HouseholdPeriod
import io.torravex.household.ProjectionEngine
import io.torravex.household.ProjectionPeriod
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionBooking
import io.torravex.portfolio.PositionBooking.Lifecycle
import io.torravex.portfolio.PositionBooking.Reconciliation
import io.torravex.portfolio.ProjectionListener
import io.torravex.util.SimDate
import kotlin.math.max
import kotlin.math.min

class ProjectionEngineImpl(
    override val household: Household,
    override val periodicity: Periodicity
) : ProjectionEngine, ProjectionListener {
    /**
     * Assigned once in init; the listener is registered on this same instance, so replacing it
     * would stop the callbacks from reaching this engine.
     */
    override lateinit var portfolio: Portfolio
    /**
     * A null value means the whole household is in focus; otherwise only this holding's bookings
     * and the bookings it triggers are aggregated.
     */
    private var focusHolding: Holding? = null
    private var focusPositions: List<Position> = emptyList()
    private val projectionPeriods: MutableList<ProjectionPeriod> = mutableListOf()
    /**
     * Null until the first onStartOfPeriod; each later period is derived from this one, so
     * balances carry forward.
     */
    private var projectionPeriod: ProjectionPeriod? = null

    init {
        // check throws IllegalStateException at construction, while the matching guard in
        // getProjection uses require and throws IllegalArgumentException.
        check(periodicity == MONTHLY || periodicity == YEARLY) {
            "periodicity must be MONTHLY or YEARLY"
        }

        portfolio = createPortfolio(household)
        portfolio.addProjectionListener(this)
    }

    /**
     * Build a portfolio for the household: internal and external cash become auxiliary positions,
     * all holdings contribute their positions.
     */
    override fun createPortfolio(household: Household): Portfolio {
        val portfolio = PortfolioImpl(household.reconDate)
        val internalCash = household.internalCash.createPosition(portfolio)
        val externalCash = household.externalCash.createPosition(portfolio)
        // The internal and external cash positions are set up as auxiliary positions before any
        // holding positions are added.
        portfolio.initAuxPositions(internalCash, externalCash)
        val positions = household.holdings.flatMap { it.createPositions(portfolio) }
        portfolio.initPositions(positions)
        return portfolio
    }

    /**
     * Propagate household-level [getProjection] request down to underlying portfolio
     * and return a data structure holding the resulting aggregates.
     */
    override fun getProjection(endDate: SimDate) = getProjection(endDate, null)
    override fun getProjection(holding: Holding, endDate: SimDate) = getProjection(endDate, holding)

    private fun getProjection(endDate: SimDate, holding: Holding?): List<ProjectionPeriod> {
        require(periodicity == MONTHLY || periodicity == YEARLY) {
            "periodicity must be MONTHLY or YEARLY"
        }
        focusHolding = holding
        // Both cash positions are always appended, so a single-holding projection still gets
        // HoldingPeriod entries for internal and external cash.
        focusPositions = portfolio.positions
            .filter { holding == null || it.holding == holding }
            .plus(portfolio.internalCash)
            .plus(portfolio.externalCash)
        // Drives the listener callbacks synchronously; the list returned next is filled by
        // onEndOfPeriod while this call runs.
        portfolio.project(endDate, periodicity)
        return projectionPeriods
    }

    /**
     * Initialise period aggregates
     */
    override fun onStartOfPeriod(date: SimDate) {
        val pp = projectionPeriod
        projectionPeriod = if (pp == null) {
            // Each period is stamped with the end date of the period that contains the callback
            // date.
            openPeriod(focusPositions, periodicity.endOfPeriod(date))
        } else {
            nextPeriod(pp, periodicity.endOfPeriod(date))
        }
    }

    /**
     * Close period aggregates and collect the period
     */
    override fun onEndOfPeriod(date: SimDate) {
        closeProjectionPeriod(checkNotNull(projectionPeriod))
        projectionPeriods.add(checkNotNull(projectionPeriod))
    }

    private fun openPeriod(positions: List<Position>, date: SimDate) = let {
        val period = HouseholdPeriod(date)
        // Several positions of the same holding share one HoldingPeriod, because the holdings are
        // deduplicated before the map is built.
        val holdings = positions.map { it.holding }.distinct()
            .associateWith { HoldingPeriod(it, date) }
        ProjectionPeriod(date, period, holdings)
    }

    /**
     * Carry aggregates over into the next period, resetting flows and bookings
     */
    private fun nextPeriod(projectionPeriod: ProjectionPeriod, date: SimDate) = let {
        val period = with(projectionPeriod.household) {
            // Balance, assets and liabilities are not listed in copy, so they carry over. Flows
            // and gain restart at zero, and a fresh bookings list keeps the YEARLY regrouping of
            // the previous period from touching this one.
            copy(date = date, inflows = 0.0, outflows = 0.0, gain = 0.0, bookings = mutableListOf())
        }
        val holdings = projectionPeriod.holdings.mapValues { (_, v) ->
            with(v) { copy(date = date, inflows = 0.0, outflows = 0.0, gain = 0.0, bookings = mutableListOf()) }
        }
        ProjectionPeriod(date, period, holdings)
    }

    /**
     * Perform all standard aggregations and add booking to period list for future transformations, if necessary.
     */
    override fun onBooking(booking: PositionBooking) {
        if (!isFocus(booking)) return
        val household = checkNotNull(projectionPeriod).household
        // The booking's holding must have an entry in the current period; otherwise checkNotNull
        // throws IllegalStateException.
        val holding = checkNotNull(projectionPeriod).holdings[booking.holding]
        checkNotNull(holding)

        when (booking.bookingKind.bookingType) {
            // standard updates
            RECONCILE -> holding.balance = booking.amount
            TURNOVER -> {
                when (booking.bookingKind) {
                    CAPITAL_GAIN -> holding.gain += booking.amount
                    else -> if (booking.amount > 0)
                        holding.inflows += booking.amount
                    else
                        holding.outflows += booking.amount
                }
                // Capital gains also move the balance, so the balance tracks every turnover
                // booking.
                holding.balance += booking.amount
                holding.bookings += booking
                household.bookings += booking
            }
            // other booking types need no standard update
            else -> {}
        }

        // update household
        when {
            // bookings on the external cash position do not affect household wealth
            booking.position.isExternalCash -> return
            // reconciliations only restate the value of positions
            booking.bookingKind.bookingType == RECONCILE -> return
            // in general, internal transfers can be netted out at household level
            focusHolding == null && booking.bookingKind == TRANSFER -> return
            else -> {
                // Reached by any booking type except RECONCILE, including types that left the
                // holding untouched above. When a single holding is in focus, transfers are
                // counted here as inflows or outflows.
                when (booking.bookingKind) {
                    CAPITAL_GAIN -> household.gain += booking.amount
                    else -> if (booking.amount > 0)
                        household.inflows += booking.amount
                    else
                        household.outflows += booking.amount
                }
            }
        }
    }

    /**
     * In single-holding mode, a Lifecycle booking on another holding still counts when its trigger
     * position belongs to the focus holding.
     */
    private fun isFocus(booking: PositionBooking) =
        when {
            focusHolding == null -> true
            booking.position.holding == focusHolding -> true
            booking is Lifecycle && booking.trigPosition.holding == focusHolding -> true
            else -> false
        }

    private fun closeProjectionPeriod(projectionPeriod: ProjectionPeriod) {
        val household = projectionPeriod.household
        // External cash is excluded, so it never contributes to assets or liabilities.
        val holdings = projectionPeriod.holdings.values.filter { it.holding != portfolio.externalCash.holding }
        // For example, balances of 500, -200 and 300 give assets of 800 and liabilities of -200,
        // so liabilities are stored as a negative number.
        household.assets = holdings.sumOf { max(it.balance, 0.0) }
        household.liabilities = holdings.sumOf { min(it.balance, 0.0) }

        // for yearly periods, lifecycle bookings are grouped per period and only those and reconciliations are kept
        if (periodicity == YEARLY) {
            // In YEARLY mode, bookings that are neither Lifecycle nor Reconciliation are dropped
            // here; MONTHLY periods keep their raw booking lists.
            val hhBookings = groupLifecycleBookings(household.bookings)
            household.bookings.clear()
            household.bookings.addAll(hhBookings)
            projectionPeriod.holdings.values.forEach {
                val hBookings = groupLifecycleBookings(it.bookings)
                it.bookings.clear()
                it.bookings.addAll(hBookings)
            }
        }
    }

    /**
     * Group lifecycle bookings per period and booking key, summing their amounts; reconciliations are kept as they are
     */
    private fun groupLifecycleBookings(bookings: List<Booking>): List<Booking> {
        val lifecycles = bookings.filterIsInstance<Lifecycle>()
        // Bookings are grouped by period end, then by a key built from holding, kind, counter
        // holding, trigger holding and trigCompo. For example, amounts of 10 and 15 with the same
        // key in one year become a single Lifecycle for 25, dated at year end, that takes its
        // positions from the first booking.
        val perFreq = lifecycles.groupBy { periodicity.endOfPeriod(it.date) }
            .flatMap { (date, bks) ->
                bks.groupBy {
                    "${it.holding.tag}:${it.bookingKind.code}:${it.counterHolding.tag}:${it.trigHolding.tag}:${it.trigCompo}"
                }
                    .map { (_, bks) ->
                        val bk = bks.first()
                        Lifecycle(bk.position, date, bk.bookingKind, bks.sumOf { it.amount }, bk.counterPosition, bk.trigPosition, bk.trigCompo)
                    }
            }
        val recons = bookings.filterIsInstance<Reconciliation>()

        // Grouped lifecycles come first and reconciliations last, so the original booking order is
        // not preserved.
        return perFreq + recons
    }

    private fun showProjectionResult(projectionResult: List<ProjectionPeriod>) {
        // first() and last() throw NoSuchElementException on an empty list, so this needs at least
        // one period.
        println(
            """
            |
            |HOUSEHOLD Projection from ${projectionResult.first().date} to ${projectionResult.last().date}""".trimMargin()
        )
        println("\nHousehold Aggregates:")
        println("---------------------")
        projectionResult
            .forEach { p -> println(p.household) }

        println("\nHolding Aggregates:")
        println("-------------------")
        projectionResult
            .forEach { p -> p.holdings.values.forEach { println(it) } }

        println("\nBookings:")
        println("---------")
        projectionResult
            .forEach { p -> p.household.bookings.forEach { println(it) } }
    }
}
