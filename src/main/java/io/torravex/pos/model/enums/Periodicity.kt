/*
 * Decides which months a periodic cashflow falls on and the month span of its period; a zero-month
 * value stands for a single date.
 */
package io.torravex.pos.model.enums

import io.torravex.pos.model.SimDate
import java.util.Locale

/**
 * Periodicities with month aliquots:
 * UPFRONT       (0)  - only on start date
 * MATURITY      (0)  - only on end date
 * MONTHLY       (1)
 * QUARTERLY     (3)
 * YEARLY        (12)
 *
 */
enum class Periodicity(val months: Int)
{
	UPFRONT(0),
	MATURITY(0),
	MONTHLY(1),
	QUARTERLY(3),
	YEARLY(12);

	fun startOfPeriod(date: SimDate): SimDate {
		// Rounds down to the period's first month: QUARTERLY in month 5 gives (4/3)*3+1 = 4.
		return if (months == 0) date else SimDate.of(date.year(), (date.month() - 1) / months * months + 1)
	}

	fun endOfPeriod(date: SimDate): SimDate {
		return if (months == 0) date else startOfPeriod(date).plus(months).minus(1)
	}

	fun isCashflowDate(date: SimDate, startDate: SimDate? = null, endDate: SimDate? = null): Boolean {
		startDate?.let { if (date < it) return false }
		endDate?.let { if (date > it) return false }
		if (UPFRONT == this)
			// Without a start date, UPFRONT never fires.
			return date == startDate
		else if (endDate != null && date == endDate)
			return true
		else if (MATURITY == this)
			return false
		assert(0 < months) { "months > 0" }
		// Cashflows fall on period-end months, e.g. QUARTERLY on 3, 6, 9, 12.
		return date.month() % months == 0
	}

	companion object {
		const val MONTHS_IN_YEAR = 12

		fun of(periodicity: String): Periodicity {
			return valueOf(periodicity.uppercase(Locale.ROOT))
		}
	}
}
