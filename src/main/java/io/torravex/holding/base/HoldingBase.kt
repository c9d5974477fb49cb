/*
 * Keeps the running balance of one holding and applies every change through one private
 * addBooking, which checks date order, the last reconciliation date, whole-unit amounts and the
 * product type's sign before notifying the booking listener. The public book methods build double
 * entries: transfers, adjustments and cashflows post opposite amounts to two holdings, while
 * capital gains post to one. handleEndOfMonth stores month-end balances, which getBalance reads
 * and addBooking uses as the last booked date. setHousehold and initProjection must run before the
 * first booking or household access.
 */
package io.torravex.holding.base

import io.torravex.compo.FinancialCompo
import io.torravex.engine.Booking
import io.torravex.engine.BookingListener
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.BookingType
import io.torravex.enums.ProductType
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.logging.getProperties
import io.torravex.logging.traceLazy
import org.slf4j.LoggerFactory
import kotlin.math.absoluteValue
import kotlin.math.sign

abstract class HoldingBase(
    override val tag: String,
    override val owner: Person? = null,
    override val productType: ProductType,
    override val taxCode: String? = null,
) : Holding {
    companion object {
        private val logger = LoggerFactory.getLogger(javaClass)
    }

    private var _household: Household? = null
    /**
     * The household is resolved once, on first access; after that a later setHousehold no longer
     * changes what household returns, and access before setHousehold throws.
     */
    private val householdDelegate by lazy { _household ?: error("household not set") }
    override val household : Household
        get() = householdDelegate

    override var compos: List<FinancialCompo> = emptyList()
    /**
     * Current balance, changed only by addBooking; subclasses read it at month end.
     */
    protected var _balance: Double = 0.0
    /**
     * Date of the latest reconciliation booking; addBooking rejects any booking on or before it.
     */
    private var reconDate: SimDate? = null
    /**
     * Month-end snapshots written by handleEndOfMonth and keyed by date; their latest key is also
     * the reference for booking order.
     */
    private val balances = mutableMapOf<SimDate, Double>()
    /**
     * Per-date sum of non-transfer bookings, so moves between the household's own holdings don't
     * count as performance.
     */
    private val netAssetChanges = mutableMapOf<SimDate, Double>()

    private var bookingListener: BookingListener? = null

    fun setHousehold( household: Household) {
        this._household = household
    }

    /**
     * The listener must be set here before any booking, because addBooking dereferences it with
     * !!.
     */
    override fun initProjection( bookingListener: BookingListener) {
        this.compos = createCompos()
        this.bookingListener = bookingListener
    }

    protected abstract fun createCompos(): List<FinancialCompo>

    override fun handleReconciliation(date: SimDate) {}

    override fun hasLifecycle(projectionPhase: ProjectionPhase): Boolean = compos.any { it.projectionPhase == projectionPhase}
    override fun handleLifecycle(date: SimDate, projectionPhase: ProjectionPhase) {
        compos.filter { it.projectionPhase == projectionPhase}.forEach { it.handleLifecycle(date)}
    }

    override val balance: Double
        get() = _balance

    override fun getBalance(date: SimDate): Double =
        when {
            // Dates before the household's reconciliation date have no balance yet.
            date < household.reconDate -> 0.0
            // A date without a month-end snapshot, such as a day inside the current month, falls
            // back to the live balance.
            !balances.keys.contains(date) -> balance
            else -> balances[date]!!
        }

    override fun getPerformance(fromDate: SimDate, toDate: SimDate): Double {
        // Both ends are inclusive, so a booking dated exactly fromDate or toDate is counted.
        val netAssetChanges = netAssetChanges.filter { !it.key.isBefore(fromDate) && !it.key.isAfter(toDate) }
        return if ( netAssetChanges.isEmpty()) 0.0 else {
            netAssetChanges.values.sum()
        }
    }

    // If the product type has a sign, that sign wins, so -500 on a positive product is booked as 500.
    override fun bookReconciliation(date: SimDate, balance: Double) = addBooking(Booking.Reconciliation(this, date, Math.rint((productType.sign ?: balance.sign) * balance.absoluteValue)))

    override fun bookTransfer(date: SimDate, amount: Double, counterHolding: Holding, trigHolding: Holding, trigCompo: String) {
        require( !isExternalCash() && !counterHolding.isExternalCash()) { "cannot transfer to/from external cash" }
        if ( amount == 0.0)
            return
        // The two sides carry opposite signs, so the pair sums to zero; the counter holding must
        // be a HoldingBase for the cast to succeed.
        this.addBooking(date, BookingKind.TRANSFER, amount, counterHolding, trigHolding, trigCompo)
        ( counterHolding as HoldingBase).addBooking(date, BookingKind.TRANSFER, -amount, this, trigHolding, trigCompo)
    }

    /**
     * Moves amount from the household's internal cash to counterHolding; this holding is only
     * checked for being valuable and gets no booking itself.
     */
    override fun bookAdjustment(date: SimDate, amount: Double, counterHolding: Holding, trigHolding: Holding, trigCompo: String){
        require( productType.isValuable) {  "can only book adjustment from/to valuable" }
        if ( amount == 0.0)
            return
        (household.internalCash as HoldingBase)
            .addBooking(date, BookingKind.ADJUSTMENT, -amount, counterHolding, trigHolding, trigCompo)
        (counterHolding as HoldingBase).addBooking(date, BookingKind.ADJUSTMENT, amount, household.internalCash, trigHolding, trigCompo)
    }

    override fun bookCashflow(date: SimDate, bookingKind: BookingKind, amount: Double, trigHolding: Holding, trigCompo: String) {
        require( productType.isValuable) { "can only book cashflow from/to valuable" }
        if ( amount == 0.0)
            return
        // Money entering or leaving the household: this holding gets amount and external cash gets
        // the opposite, and both record it as a net asset change.
        this.addBooking(date, bookingKind, amount, household.externalCash, trigHolding, trigCompo)
        (household.externalCash as HoldingBase).addBooking(date, bookingKind, -amount, this, trigHolding, trigCompo)
    }

    override fun bookCapitalGain(date: SimDate, amount: Double, trigHolding: Holding, trigCompo: String) {
        require( productType.isValuable) { "can only book capital gain from/to valuable" }
        if ( amount == 0.0)
            return
        // One-sided booking with no counter holding, so only this balance and its net asset
        // changes move.
        addBooking(date, BookingKind.CAPITAL_GAIN, amount, null, trigHolding, trigCompo)
    }

    /**
     * Rounds to whole units before booking, so the fraction check passes; e.g. 0.3 passes the
     * callers' zero test, rounds to 0.0 here and is then dropped.
     */
    private fun addBooking(date: SimDate, bookingKind: BookingKind, amount: Double, counterHolding: Holding?, trigHolding: Holding, trigCompo: String) =
        addBooking( Booking.Lifecycle( this, date, bookingKind, Math.rint(amount), counterHolding, trigHolding, trigCompo))

    private fun addBooking(booking: Booking) {
        val lastDate = getLastDate()
        // Together with the next check, a booking date must lie from the latest month-end snapshot
        // up to one step after it; with no snapshot yet any date passes.
        require( lastDate == null || booking.date >= lastDate) { "bookings must be sequential i: ${booking.date} >= $lastDate"}
        require( lastDate == null || booking.date <= lastDate + 1) { "bookings must be sequential ii: ${booking.date} >= $lastDate"}
        // Also rejects a second reconciliation on the same date, since the first one set reconDate
        // to it.
        require ( reconDate?.let { booking.date > it } ?: true) { "cannot add booking to reconciled period"}
        require( booking.amount == Math.rint(booking.amount)) { "cannot book fractions" }

        // Zero amounts book nothing, except a reconciliation, which sets the balance to zero.
        if ( 0.0 == booking.amount && booking.bookingKind.bookingType != BookingType.RECONCILE)
            return

        if ( booking.bookingKind.bookingType == BookingType.RECONCILE) {
            // Reconciliation replaces the balance instead of adding to it; bookReconciliation has
            // already given the amount the product type's sign.
            this._balance = booking.amount
            reconDate = booking.date
        } else {
            this._balance += booking.amount
            if (booking.bookingKind.bookingType != BookingType.TRANSFER) {
                if (netAssetChanges.containsKey(booking.date))
                    netAssetChanges[booking.date] = netAssetChanges[booking.date]!! + booking.amount
                else
                    netAssetChanges[booking.date] = booking.amount
            }
        }

        // Checked after the balance has changed; e.g. with product sign -1.0 a balance of 200
        // throws IllegalStateException, while a balance of 0 passes for any sign.
        val balanceSign = _balance.sign
        check(productType.sign == null || balanceSign == 0.0 || balanceSign == productType.sign) {
            "${this::class.java.simpleName}.$tag: wrong balance sign ($_balance) wrt product type ${productType.name}"
        }
        bookingListener!!.onBooking(booking)
    }

    override fun handleEndOfMonth(date: SimDate){
        balances[date] = _balance
    }

    /**
     * Latest month-end snapshot date, null until the first handleEndOfMonth.
     */
    private fun getLastDate(): SimDate? = balances.keys.maxOrNull()

    protected fun generateTrace() {
        logger.traceLazy { logString("Create ") }
    }

    /**
     * Builds "prefix ClassName (tag):" followed by the key=value pairs from getProperties in
     * brackets.
     */
    private fun logString(prefix: String): String {
        val propertyMap = getProperties(listOf("tag"))
        return "$prefix${this::class.simpleName} (${tag}):\n  [${propertyMap.entries.joinToString(", ") { "${it.key}=${it.value}" }}]"
    }
}
