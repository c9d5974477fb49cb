/*
 * Books money movements for position components as balanced pairs: each helper ignores a zero
 * amount and otherwise adds an entry plus an offsetting entry of opposite sign. Cashflows,
 * accruals and capital gains are offset against the portfolio's external money, while transfers
 * move an amount between two given positions.
 */
package io.torravex.pos.model.impl

import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.enums.BookingKind

abstract class PositionCompoBase : PositionCompo {

    /**
     * With amount 100 and the default flag, pocket money gets +100 tagged with this position and
     * external money gets -100; with the flag false, the +100 goes to the position instead.
     */
    fun bookCashflow(date: SimDate, amount: Double, isViaPocket: Boolean = true) {
        if (amount != 0.0) {
            if (isViaPocket) {
                portfolio.pocketMoney.addBooking(date, BookingKind.TURNOVER, amount, position)
            } else {
                position.addBooking(date, BookingKind.TURNOVER, amount)
            }
            portfolio.externalMoney.addBooking(date, BookingKind.TURNOVER, -amount, position)
        }
    }

    /**
     * The from side gets the positive amount; amount 50 gives from +50 and to -50, both tagged
     * with this position.
     */
    fun bookTransfer(date: SimDate, from: Position, to: Position, amount: Double) {
        if (amount != 0.0) {
            from.addBooking(date, BookingKind.TRANSFER, amount, position)
            to.addBooking(date, BookingKind.TRANSFER, -amount, position)
        }
    }

    fun bookInterestAccrual(date: SimDate, accrual: Double, isReinvestment: Boolean) {
        bookAccrual(date, accrual, BookingKind.INTEREST, isReinvestment)
    }

    fun bookDividendAccrual(date: SimDate, accrual: Double, isReinvestment: Boolean) {
        bookAccrual(date, accrual, BookingKind.DIVIDEND, isReinvestment)
    }

    /**
     * Reinvestment keeps the accrual on the position; otherwise it goes to pocket money.
     */
    private fun bookAccrual(date: SimDate, accrual: Double, bookingKind: BookingKind, isReinvestment: Boolean) {
        if (accrual != 0.0) {
            portfolio.externalMoney.addBooking(date, bookingKind, -accrual, position)
            if (isReinvestment) {
                position.addBooking(date, bookingKind, accrual)
            } else {
                portfolio.pocketMoney.addBooking(date, bookingKind, accrual, position)
            }
        }
    }

    fun bookCapitalGain(date: SimDate, capitalGain: Double) {
        if (capitalGain != 0.0) {
            portfolio.externalMoney.addBooking(date, BookingKind.CAPITAL_GAIN, -capitalGain, position)
            position.addBooking(date, BookingKind.CAPITAL_GAIN, capitalGain)
        }
    }

}
