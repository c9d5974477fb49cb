/*
 * Groups the rate series for bonds, cash credit and debit, stock dividends and capital gains, each
 * read by date.
 */
package io.torravex.env

/** Conditions macro-économiques et fiscales */
interface Environment {
	val bondInterestRate: Timeserie<Double>
	val cashCreditInterestRate: Timeserie<Double>
	val cashDebitInterestRate: Timeserie<Double>
	val stockDividendRate: Timeserie<Double>
	val stockCapitalGainRate: Timeserie<Double>
}
