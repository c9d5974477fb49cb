/*
 * Represents a position that holds no bookings itself: every balance, turnover, accrual, gain,
 * booking and period query, and every write, is passed to the owning portfolio with this position
 * as the key. Lifecycle handling walks the attached components in list order.
 */
package io.torravex.pos.model.impl

import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Booking
import io.torravex.pos.model.BookingPeriod
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.enums.BookingKind

class PositionImpl(

        override val portfolio: Portfolio,

        override val tag: String,

        override val productType: ProductType

) :
        Position {

    /**
     * Starts empty, so until a list is assigned the position lifecycle step does nothing; because
     * it is a read-only list, it is replaced whole rather than edited.
     */
    override var compos: List<PositionCompo> = emptyList()

    override fun handlePositionLifecycle(date: SimDate) {
        for (compo in compos) {
            compo.handleLifecycle(date)
        }
    }

    override fun handlePortfolioLifecycle(date: SimDate) {

    }

    /**
     * Every delegate casts the portfolio to PortfolioImpl, so a position built with any other
     * Portfolio implementation throws ClassCastException on its first query or booking.
     */
    override fun getBalance(date: SimDate): Double {
        return (portfolio as PortfolioImpl).getBalance(this, date)
    }


    override fun getTurnover(date: SimDate): Double {
        return (portfolio as PortfolioImpl).getTurnover(this, date)
    }


    override fun getInterestAccrual(date: SimDate): Double {
        return (portfolio as PortfolioImpl).getInterestAccrual(this, date)
    }


    override fun getDividendAccrual(date: SimDate): Double {
        return (portfolio as PortfolioImpl).getDividendAccrual(this, date)
    }


    override fun getCapitalGain(date: SimDate): Double {
        return (portfolio as PortfolioImpl).getCapitalGain(this, date)
    }


    override fun getBookings(date: SimDate?): List<Booking> {
        return (portfolio as PortfolioImpl).getBookings(this, date)
    }


    override fun getPeriods(): List<BookingPeriod> {
        return (portfolio as PortfolioImpl).getPeriods(this)
    }


    override fun addReconciliation(date: SimDate, balance: Double) {
        (portfolio as PortfolioImpl).addReconciliation(this, date, balance)
    }

    override fun addTurnover(date: SimDate, turnover: Double) {
        (portfolio as PortfolioImpl).addTurnover(this, date, turnover)
    }

    /**
     * refPos is handed on unchanged; the component helpers pass their own position here to tag
     * offsetting entries.
     */
    override fun addBooking(date: SimDate, bookingKind: BookingKind, amount: Double, refPos: Position?) {
        (portfolio as PortfolioImpl).addBooking(this, date, bookingKind, amount, refPos)
    }

}
