/*
 * Gives tests an Environment whose five market rates are fixed percents per year. A test names
 * only the rates it needs; every rate left out stays at zero for the whole run.
 */
package io.torravex

import io.torravex.env.Environment
import io.torravex.env.Timeseries

/** Market rates for the tests' projections, constant over time, each 0 unless given. */
internal fun rates(bond: Double = 0.0, cashCredit: Double = 0.0, cashDebit: Double = 0.0, dividend: Double = 0.0, capitalGain: Double = 0.0) =
    object : Environment {
        override val bondInterestRate = Timeseries.constValue(bond)
        override val cashCreditInterestRate = Timeseries.constValue(cashCredit)
        override val cashDebitInterestRate = Timeseries.constValue(cashDebit)
        override val stockDividendRate = Timeseries.constValue(dividend)
        override val stockCapitalGainRate = Timeseries.constValue(capitalGain)
    }
