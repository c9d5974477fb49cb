/*
 * Keeps a gap-free list of booking periods for each position, one per date step from its first
 * period, and answers balance, turnover, accrual, capital gain and booking queries from it. Reads
 * and writes both go through getBookingPeriod, which fills in missing periods up to the requested
 * date, so even a query can lengthen the list. Accruals are read from reference bookings held on
 * externalMoney.
 */
package io.torravex.pos.model.impl

import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Booking
import io.torravex.pos.model.BookingPeriod
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.enums.BookingKind

private const val POCKET_MONEY_TAG = "#pocketMoney"
private const val EXTERNAL_MONEY_TAG = "#externalMoney"

class PortfolioImpl(
    override val reconDate: SimDate,
) : Portfolio {
    override var positions: List<Position> = listOf()
    /**
     * pocketMoney and externalMoney are built with this portfolio but are not added to positions.
     */
    override val pocketMoney: Position = PositionImpl(this, POCKET_MONEY_TAG, ProductType.VALUABLE)
    override val externalMoney: Position = PositionImpl(this, EXTERNAL_MONEY_TAG, ProductType.VALUABLE)
    /**
     * Keyed by Position, so lookups follow Position's equals/hashCode; each list is created lazily
     * by getBookingPeriods.
     */
    private val _bookingPeriodsByPos = mutableMapOf<Position, MutableList<BookingPeriod>>()

    override fun getPositions(tag: String): List<Position> = positions.filter { it.tag == tag }
    /**
     * Returns 0.0 when the position has no periods or the date is before its first period;
     * otherwise it returns the period balance, which first creates any periods up to date.
     */
    fun getBalance(pos: Position, date: SimDate) =
        getFirstDate(pos)?.let {
            if (date >= it)
                getBookingPeriod(pos, date).balance
            else 0.0
        }
            ?: 0.0

    fun addReconciliation(pos: Position, date: SimDate, balance: Double) {
        addBooking(pos, date, BookingKind.RECONCILE, balance)
    }

    fun getTurnover(pos: Position, date: SimDate) =
        getBookingPeriod(pos, date).let { it.balance - pos.getBalance(date - 1) }

    fun addTurnover(pos: Position, date: SimDate, turnover: Double) {
        addBooking(pos, date, BookingKind.TURNOVER, turnover)
    }

    fun getInterestAccrual(pos: Position, date: SimDate): Double =
        getAccrual(pos, date, BookingKind.INTEREST)

    fun getDividendAccrual(pos: Position, date: SimDate): Double =
        getAccrual(pos, date, BookingKind.DIVIDEND)

    /**
     * Reads externalMoney's period for the date, keeps only the bookings that reference pos with
     * this kind, and negates their sum, so a -30 counter booking reports 30.
     */
    private fun getAccrual(pos: Position, date: SimDate, bookingKind: BookingKind): Double =
        -getBookingPeriod(externalMoney, date).getRefBookings(pos).stream()
            .filter { it.bookingKind == bookingKind }
            .mapToDouble(Booking::amount).sum()

    fun getCapitalGain(pos: Position, date: SimDate): Double =
        getBookings(pos, date).stream()
            .filter { BookingKind.CAPITAL_GAIN == it.bookingKind }
            .mapToDouble(Booking::amount).sum()

    /**
     * A null date concatenates the bookings of every period in period order. A date returns that
     * one period's list, which for dates before the first period is a fresh period that is not
     * stored.
     */
    fun getBookings(pos: Position, date: SimDate?): List<Booking> {
        if (date != null) {
            return getBookingPeriod(pos, date).bookings
        } else {
            val bookings = mutableListOf<Booking>()
            for (period in getBookingPeriods(pos)) {
                bookings.addAll(period.bookings)
            }
            return bookings
        }
    }

    fun addBooking(pos: Position, date: SimDate, bookingKind: BookingKind, amount: Double, refPos: Position? = null) {
        // Zero amounts are dropped, so they never create periods or move the last booking date; a
        // reconciliation to zero is kept, as it sets the balance.
        if (0.0 == amount && bookingKind != BookingKind.RECONCILE) return
        // Only dates before the last period's date are rejected; equal or later dates pass, and a
        // later date first extends the period list.
        if (getLastDate(pos).let { it != null && date < it }) {
            throw IllegalArgumentException("new bookingDate after lastBookingDate")
        }
        val booking = Booking(date, bookingKind, amount, refPos)
        addBooking(pos, booking)
    }

    private fun addBooking(pos: Position, booking: Booking) {
        getBookingPeriod(pos, booking.date).addBooking(booking)
    }

    fun getPeriods(pos: Position) = getBookingPeriods(pos)

    private fun getBookingPeriod(pos: Position, date: SimDate): BookingPeriod {
        val firstDate = getFirstDate(pos)
        // Dates before the first period get a new period that is not stored in the list.
        if (null != firstDate && date < firstDate) {
            return BookingPeriodImpl(pos, date)
        }

        val bookingPeriods = getBookingPeriods(pos)
        // The index is the step count from the first period, and it is 0 when there are no
        // periods. Example: with one period stored at d, a request for d+3 adds periods 1 to 3,
        // dated d+1, d+2 and d+3.
        val index = date.minus(firstDate ?: date).toInt()

        // fill up missing periods up to the requested date, each one carried forward from its predecessor
        if (bookingPeriods.size <= index) {
            for (i in bookingPeriods.size..index) {
                bookingPeriods.add(
                    if (bookingPeriods.isEmpty()) {
                        BookingPeriodImpl(pos, date)
                    } else {
                        val prevPeriod = bookingPeriods[i - 1]
                        // Dates are derived from period 0, which keeps each index equal to its
                        // step offset.
                        val newDate = bookingPeriods[0].date.plus(i)
                        val newPeriod = (prevPeriod as BookingPeriodImpl).copy(newDate)

                        // Each copy must start with no bookings and unreconciled; otherwise check
                        // throws IllegalStateException.
                        check(newPeriod.bookings.isEmpty()) { "no bookings" }
                        check(!newPeriod.isReconciled) { "not reconciled" }

                        newPeriod
                    },
                )
            }
        }
        return bookingPeriods[index]
    }

    private fun getFirstDate(pos: Position): SimDate? = getBookingPeriods(pos).let {
        if (it.isNotEmpty()) it[0].date else null
    }

    private fun getLastDate(pos: Position): SimDate? = getBookingPeriods(pos).let {
        if (it.isNotEmpty()) it[it.size - 1].date else null
    }

    private fun getBookingPeriods(pos: Position): MutableList<BookingPeriod> {
        if (!_bookingPeriodsByPos.containsKey(pos)) {
            _bookingPeriodsByPos[pos] = mutableListOf()
        }
        return _bookingPeriodsByPos[pos]!!
    }
}
