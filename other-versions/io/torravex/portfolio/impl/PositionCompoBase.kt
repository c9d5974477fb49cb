/*
 * Books paired turnovers so that each movement appears with opposite signs on two positions and
 * nets to zero, and skips zero amounts. For example, a cashflow of 100 without DISBURSE books +100
 * on this component's position and -100 on external cash.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.enums.FundsAllocation
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.util.SimDate

abstract class PositionCompoBase : PositionCompo {

    fun bookCashflow(date: SimDate, amount: Double, fundsAllocation: FundsAllocation) {

        if (amount == 0.0) return

        // DISBURSE moves the amount between internal and external cash and leaves this component's
        // position untouched.
        if (fundsAllocation == FundsAllocation.DISBURSE) {
            portfolio.internalCash.bookTurnover(date, BookingKind.TURNOVER, amount, portfolio.externalCash, this)
            portfolio.externalCash.bookTurnover(date, BookingKind.TURNOVER, -amount, portfolio.internalCash, this)
        } else {
            position.bookTurnover(date, BookingKind.TURNOVER, amount, portfolio.externalCash, this)
            portfolio.externalCash.bookTurnover(date, BookingKind.TURNOVER, -amount, position, this)
        }
    }

    fun bookTransfer(date: SimDate, from: Position, to: Position, amount: Double) {
        // The check runs before the zero test, so even a zero transfer that touches external cash
        // fails.
        require(!from.isExternalCash && !to.isExternalCash) { "cannot transfer to/from external cash" }

        if (amount == 0.0) return

        from.bookTurnover(date, BookingKind.TRANSFER, amount, to, this)
        to.bookTurnover(date, BookingKind.TRANSFER, -amount, from, this)
    }

}
