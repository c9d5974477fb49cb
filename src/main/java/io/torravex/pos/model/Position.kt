/*
 * Declares a position held in a portfolio, with its tag, product type and components. It has two
 * lifecycle hooks that take a date, date-keyed figures such as balance, turnover, accruals and
 * capital gain, and methods that record reconciliations, turnovers and bookings.
 */
package io.torravex.pos.model

import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.enums.BookingKind

interface Position {
    fun getPortfolio(): Portfolio
    fun getTag(): String
    fun getProductType(): ProductType
    fun getCompos(): List<PositionCompo>

    fun handlePositionLifecycle(date: SimDate)

    fun handlePortfolioLifecycle(date: SimDate)

    fun getBalance(date: SimDate): Double
    fun getTurnover(date: SimDate): Double
    fun getInterestAccrual(date: SimDate): Double
    fun getDividendAccrual(date: SimDate): Double
    fun getCapitalGain(date: SimDate): Double

    fun getBookings(date: SimDate?): List<Booking>
    fun getPeriods(): List<BookingPeriod>

    fun addReconciliation(date: SimDate, balance: Double)
    fun addTurnover(date: SimDate, turnover: Double)
    /**
     * refPos defaults to null, so callers can record a booking without naming a referenced
     * position.
     */
    fun addBooking(date: SimDate, bookingKind: BookingKind, amount: Double, refPos: Position? = null)
}
