/*
 * Runs a household's financial projection month by month and emits one ProjectionPeriod per
 * reporting period as a cold Flow. Construction initialises the household and every holding, and
 * registers the run and any listener holdings. Each month then follows a fixed order. Listeners
 * start the month, holdings run their phases, and taxes, profit distribution and cash rebalancing
 * happen at year end. Listeners then end the month. The run is itself a listener: it opens
 * periods, collects bookings and the year's profit, and closes periods by grouping bookings and
 * checking balances. As a ChTaxService, it forwards detailed tax requests to the engine and
 * records them on the open period.
 */
package io.torravex.engine.impl

import io.torravex.compo.ValueProviders
import io.torravex.engine.Booking
import io.torravex.engine.HoldingPeriod
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionListener
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.ProjectionRun
import io.torravex.engine.SimDate
import io.torravex.engine.TaxInfo
import io.torravex.enums.BookingType
import io.torravex.enums.CivilStatus
import io.torravex.enums.Periodicity
import io.torravex.enums.Religion
import io.torravex.env.Environment
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.TaxHandler
import io.torravex.holding.Valuable
import io.torravex.household.Household
import io.torravex.spi.ChTaxChild
import io.torravex.spi.ChTaxHouseholdInfo
import io.torravex.spi.ChTaxPersonalInfo
import io.torravex.spi.ChTaxResult
import io.torravex.spi.ChTaxService
import io.torravex.spi.ChTaxTaxableAmounts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ProjectionRunImpl(
    override val engine : ProjectionEngine,
    override val household: Household,
    override val periodicity: Periodicity,
    override val environment: Environment,
    override val endDate: SimDate
) : ProjectionRun, ProjectionListener, ChTaxService {
    /**
     * Called in insertion order: the run first, then holdings that are listeners. So the run opens
     * a period before others see the month and closes it before their onEndOfMonth.
     */
    private val projectionListeners = mutableListOf<ProjectionListener>()
    /**
     * The currently open period; it is null until the first onStartOfMonth, so every later !!
     * relies on that call having happened.
     */
    private var projectionPeriod : ProjectionPeriod? = null
    /**
     * Running profit of internal cash for the current calendar year; it is reset when the first
     * period opens and when a period starting a year opens.
     */
    private var profit : Double = 0.0
    private val holdings : List<Holding>

    init {
        household.initProjection(environment)
        val auxHoldings = listOf(
            household.internalCash,
            household.externalCash,
            household.bufferInvestment
        )
        // The household's own holdings come first and the three auxiliary ones last, so every
        // phase processes the auxiliary holdings after the others.
        holdings = household.holdings + auxHoldings
        for (holding in holdings) {
            holding.initProjection(this)
        }
        addProjectionListener(this)
        for (listener in holdings.filterIsInstance<ProjectionListener>()) {
            addProjectionListener(listener)
        }
    }

    override val projection : Flow<ProjectionPeriod>
        get() = flow {
            // The reconciliation month only reconciles and closes; it runs no lifecycle phases.
            val reconDate = household.reconDate
            projectionListeners.forEach { it.onStartOfMonth(reconDate) }
            holdings.forEach { it.handleReconciliation(reconDate) }
            holdings.forEach { it.handleEndOfMonth(reconDate) }
            projectionListeners.forEach { it.onEndOfMonth(reconDate) }
            // If reconDate does not end a period, nothing is emitted here and the first period
            // keeps collecting bookings in the loop.
            if (periodicity.isEndOfPeriod(reconDate)) {
                emit(projectionPeriod!!)
            }
            // Runs through the end of the period containing endDate, so the final emitted period
            // is always complete.
            for (date in reconDate.plus(1)..periodicity.endOfPeriod(endDate)!!) {
                projectionListeners.forEach { it.onStartOfMonth(date) }
                holdings.forEach { it.handleLifecycle(date, ProjectionPhase.LIFECYCLE) }
                holdings.forEach { it.handleLifecycle(date, ProjectionPhase.EOM_TRANSFER) }
                if (date.isEndOfYear) {
                    // Taxes are handled before profit distribution, so negative non-reconcile
                    // bookings they make on internal cash via onBooking lower the profit being
                    // distributed.
                    holdings.filterIsInstance<TaxHandler>().forEach { it.handleTaxes(date, this@ProjectionRunImpl) }
                    if (household.targetCashBalance != null) {
                        // Profit is distributed before the rebalance, so only cash left above the
                        // target after holdings take their share is swept into the buffer.
                        handleProfitDistribution(date)
                        rebalanceTargetCashBalance(date)
                    }
                }
                holdings.forEach { it.handleEndOfMonth(date) }
                projectionListeners.forEach { it.onEndOfMonth(date) }
                if (periodicity.isEndOfPeriod(date)) {
                    emit(projectionPeriod!!)
                }
            }
        }

    fun addProjectionListener(listener : ProjectionListener) {
        projectionListeners.add(listener)
    }

    /**
     * The first call opens a period even mid-period, because reconDate need not start one; after
     * that a new period opens only on a period start.
     */
    override fun onStartOfMonth(date: SimDate) {
        val endOfPeriod = periodicity.endOfPeriod(date)!!
        val projectionPeriod = this.projectionPeriod
        if (projectionPeriod == null) {
            this.projectionPeriod = openFirstPeriod(holdings, endOfPeriod)
        } else if (periodicity.isStartOfPeriod(date)) {
            this.projectionPeriod = openNextPeriod(projectionPeriod, endOfPeriod)
        }
    }

    private fun openFirstPeriod(holdings: List<Holding>, date: SimDate): ProjectionPeriod {
        profit = 0.0
        return ProjectionPeriod(
            date = date,
            bookings = mutableListOf(),
            holdings = holdings.map { HoldingPeriod(date, it) }.associateBy { it.holding },
            taxInfo = null
        )
    }

    private fun openNextPeriod(projectionPeriod: ProjectionPeriod, date: SimDate): ProjectionPeriod {
        // The profit is the year's, so a monthly run distributes the same profit as a yearly one.
        if (periodicity.startOfPeriod(date)!!.isStartOfYear) profit = 0.0
        return ProjectionPeriod(
            date = date,
            bookings = mutableListOf(),
            holdings = projectionPeriod.holdings
                .mapValues {
                    // Balance is not overridden, so each holding starts the new period from the
                    // previous closing balance, with fresh flows and bookings.
                    it.value.copy(date = date, inflows = 0.0, outflows = 0.0, gain = 0.0, bookings = mutableListOf() )
                },
            profit = 0.0,
            taxInfo = null
        )
    }

    override fun onEndOfMonth(date: SimDate) {
        if (periodicity.isEndOfPeriod(date)) {
            closeProjectionPeriod(projectionPeriod!!)
        }
    }

    /**
     * Example: opening balance 100 with bookings +50 and -20 gives inflows 50, outflows -20 (kept
     * negative) and balance 130. That matches 100 + 30, so no exception is thrown.
     */
    private fun closeProjectionPeriod(projectionPeriod: ProjectionPeriod) {
        for (holdingPeriod in projectionPeriod.holdings.values) {
            val prevBalance = holdingPeriod.balance
            val prevBookings = holdingPeriod.bookings
            // Grouping runs before the running totals, so inflows and outflows are built from
            // summed bookings.
            val groupBookings = groupLifecycleBookings(holdingPeriod.bookings)
            var groupDelta = 0.0
            holdingPeriod.bookings.clear()
            holdingPeriod.bookings.addAll(groupBookings)
            for (booking in holdingPeriod.bookings) {
                val bookingType = booking.bookingKind.bookingType
                groupDelta += booking.amount
                if (bookingType == BookingType.RECONCILE) {
                    holdingPeriod.balance = booking.amount
                } else {
                    holdingPeriod.balance += booking.amount
                    if (bookingType == BookingType.CAPITAL_GAIN) {
                        holdingPeriod.gain += booking.amount
                    } else if (booking.amount > 0.0) {
                        holdingPeriod.inflows += booking.amount
                    } else {
                        holdingPeriod.outflows += booking.amount
                    }
                }
                projectionPeriod.bookings.add(booking)
            }
            // The closing balance must equal the opening balance plus the sum of the grouped
            // amounts within 1e-6; any mismatch stops the projection.
            if (abs(holdingPeriod.balance - (prevBalance + groupDelta)) > 0.000001) {
                throw IllegalStateException("balance mismatch: ${projectionPeriod.date} ${holdingPeriod.holding::class.java.simpleName}.${holdingPeriod.holding.tag} ${holdingPeriod.balance} != ${prevBalance + groupDelta}, $groupBookings vs $prevBookings")
            }
        }
    }

    /**
     * Reconciliations are kept unchanged and placed first, so their absolute balance is set before
     * lifecycle deltas are added. A booking that is neither type is not returned.
     */
    private fun groupLifecycleBookings(bookings : List<Booking>) : List<Booking> {
        val reconciliations = bookings.filterIsInstance<Booking.Reconciliation>()
        val lifecycles = bookings.filterIsInstance<Booking.Lifecycle>()
        val byPeriod = lifecycles.groupBy { periodicity.endOfPeriod(it.date)!! }
        // within each period, sum up bookings with the same holding, kind, counter holding and trigger
        val grouped = byPeriod.entries.flatMap { (date, periodBookings) ->
            periodBookings.groupBy {
                "${it.holding.tag}:" +
                        "${it.bookingKind.code}:" +
                        "${it.counterHolding?.tag}:" +
                        "${it.trigHolding.tag}:" +
                        "${it.trigCompo}"
            }.values.map {
                // Fields other than the amount come from the group's first booking, and the date
                // becomes the period end. For example, 10 and 15 with the same key become one
                // booking of 25.
                val booking = it.first()
                Booking.Lifecycle(booking.holding, date, booking.bookingKind, it.sumOf { it.amount },
                    booking.counterHolding, booking.trigHolding, booking.trigCompo)
            }
        }
        return reconciliations + grouped
    }

    override fun onBooking(booking : Booking) {
        // Skipping itself avoids calling back into this method while forwarding.
        projectionListeners.forEach { if (it != this) it.onBooking(booking) }
        // The booking's holding must be one of this run's holdings, or the !! lookup fails.
        projectionPeriod!!.holdings[booking.holding]!!.bookings.add(booking)
        // Cashflow bookings count with either sign, other types only when negative. For example,
        // cashflow +1000 and -400, a non-cashflow -200 and a non-cashflow +300 give profit 400.
        if (booking.holding == household.internalCash && booking.bookingKind.bookingType != BookingType.RECONCILE ) {
            if (booking.bookingKind.bookingType == BookingType.CASHFLOW) {
                profit += booking.amount
            } else if (booking.amount < 0) {
                profit += booking.amount
            }
        }
    }

    private fun handleProfitDistribution(date: SimDate) {
        // The profit is recorded on the period and in ValueProviders even when the checks below
        // stop distribution.
        projectionPeriod!!.profit = profit
        ValueProviders.setTotalProfit(profit)
        if (household.internalCash.balance <= household.targetCashBalance!!) {
            return
        }
        if (profit <= 0.0) {
            return
        }
        var availableProfit = profit
        var prevBalance = household.internalCash.balance
        // Holdings run in list order, and each is told the profit left after earlier ones. The
        // fall in internal cash during its run counts as used. For example, with profit 5000, a
        // holding that moves cash from 20000 to 18000 leaves 3000 for the next.
        holdings
            .filter { it.hasLifecycle(ProjectionPhase.EOY_REBALANCE) }
            .forEach {
                // Available profit is floored at zero for the holding, although the running value
                // itself may go negative.
                ValueProviders.setAvailableProfit(max(availableProfit, 0.0))
                it.handleLifecycle(date, ProjectionPhase.EOY_REBALANCE)
                val usedProfit = prevBalance - household.internalCash.balance
                availableProfit -= usedProfit
                prevBalance = household.internalCash.balance
            }
    }

    private fun rebalanceTargetCashBalance(date: SimDate) {
        val targetCashBalance = household.targetCashBalance
        if (targetCashBalance == null || targetCashBalance <= 0) {
            return
        }
        val balance = household.internalCash.balance
        val bufferInvestment = household.bufferInvestment
        val bufferBalance = bufferInvestment.balance
        // For example, with target 10000, cash 7000 and buffer 2000, the refill branch moves
        // min(3000, 2000) = 2000 from the buffer.
        if (balance > targetCashBalance) {
            val amount = balance - targetCashBalance
            bufferInvestment.bookTransfer(date, amount, household.internalCash, bufferInvestment, "rebalance")
        } else if (balance < targetCashBalance && bufferBalance > 0.0) {
            val amount = min(targetCashBalance - balance, bufferBalance)
            household.internalCash.bookTransfer(date, amount, bufferInvestment, bufferInvestment, "rebalance")
        }
    }

    override fun getDetailedTaxes(
        taxYear : Int,
        zip : Int,
        civilStatus : CivilStatus,
        householdInfo : ChTaxHouseholdInfo,
        partner1Info : ChTaxPersonalInfo,
        partner2Info : ChTaxPersonalInfo?,
        children : List<ChTaxChild>) : ChTaxResult {

        // Inputs and result are stored as the open period's taxInfo, so the emitted period shows
        // how its taxes were computed. A later call in the same period replaces it.
        val taxResult = engine.taxService.getDetailedTaxes(taxYear, zip, civilStatus, householdInfo, partner1Info, partner2Info, children)
        projectionPeriod!!.taxInfo = TaxInfo(taxYear, zip, civilStatus, householdInfo, partner1Info, partner2Info, children, taxResult)
        return taxResult
    }

    /**
     * Needs a non-empty list, because first() is read. Only Valuable holdings are printed, and
     * external-cash bookings whose counter holding is internal cash are left out. A blank line
     * separates years.
     */
    private fun showProjectionResult(projectionResult : List<ProjectionPeriod>) {
        println("\nPROJECTION RESULT from ${projectionResult.first().date} to ${projectionResult.last().date}")
        println("\nHolding Aggregates:")
        println("-------------------")
        var lastYear = projectionResult.first().date.year
        for (period in projectionResult) {
            if (period.date.year != lastYear) {
                println()
                lastYear = period.date.year
            }
            for (holding in period.holdings.values) {
                if (holding.holding is Valuable) {
                    println(holding)
                }
            }
        }
        println("\nBookings:")
        println("---------")
        lastYear = projectionResult.first().date.year
        for (period in projectionResult) {
            if (period.date.year != lastYear) {
                println()
                lastYear = period.date.year
            }
            for (booking in period.bookings) {
                if (booking is Booking.Reconciliation) {
                    println(booking)
                } else if (booking is Booking.Lifecycle) {
                    if (booking.holding != household.externalCash) {
                        println(booking)
                    } else if (booking.counterHolding != household.internalCash) {
                        println(booking)
                    }
                }
            }
        }
    }

    override fun getSimpleTaxes(
        taxYear : Int,
        zip : Int,
        civilStatus : CivilStatus,
        confession1 : Religion,
        confession2 : Religion?,
        taxableAmounts : ChTaxTaxableAmounts,
        children : List<ChTaxChild>) : ChTaxResult {
        return ChTaxResult(null, null, null, null, null, null, null, null, null)
    }

}
