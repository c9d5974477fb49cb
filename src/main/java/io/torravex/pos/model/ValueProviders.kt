/*
 * Factories for value providers. The four balance-based providers return 0.0 unless the position's
 * balance at the requested month is non-zero, or has the required sign for the credit and debit
 * variants. Otherwise they read an earlier balance.
 */
package io.torravex.pos.model

object ValueProviders {
    fun <T> constValue(value: T): ValueProvider<T> {
        // Ignores the date and always returns the same value.
        return ValueProvider { date: SimDate -> value }
    }

    fun eoyBalance(pos: Position): ValueProvider<Double> {
        return ValueProvider { date: SimDate ->
            if (0.0 != pos.getBalance(date)) pos.getBalance(date.startOfYear().minus(1)) else 0.0
        }
    }

    fun eoyCreditBalance(pos: Position): ValueProvider<Double> {
        return ValueProvider { date: SimDate ->
            if (0.0 < pos.getBalance(date)) pos.getBalance(date.startOfYear().minus(1)).coerceAtLeast(0.0)
                else 0.0
        }
    }

    fun eoyDebitBalance(pos: Position): ValueProvider<Double> {
        // Mirrors the credit case: the current balance must be negative, and the prior year-end
        // balance is capped at 0.0.
        return ValueProvider { date: SimDate ->
            if (0.0 > pos.getBalance(date)) pos.getBalance(date.startOfYear().minus(1)).coerceAtMost(0.0)
                else 0.0
        }
    }

    fun prevEopBalance(pos: Position): ValueProvider<Double> {
        return ValueProvider { date: SimDate ->
            if (0.0 != pos.getBalance(date)) pos.getBalance(date.minus(1)) else 0.0
        }
    }
}
