/*
 * Looks up a step-wise value: within the window from startDate to endDate, the entry whose key is
 * the latest date not after the query date wins. Otherwise the default is returned.
 */
package io.torravex.env.impl

import io.torravex.engine.SimDate
import io.torravex.env.Timeserie

class TimeserieImpl<T>(
	private val startDate: SimDate,
	private val endDate: SimDate? = null,
	private val valuesByRangeStartDate: Map<SimDate, T> = emptyMap(),
	private val defaultValue: T,
) : Timeserie<T> {
	override fun getValue(date: SimDate): T {
		// Example: with entries at January and July, a March query returns January's value. A
		// query before January, or outside the window, returns defaultValue.
		if (date >= startDate && (endDate == null || date <= endDate)) {
			return valuesByRangeStartDate
				.filterKeys { it <= date }
				.maxByOrNull { it.key }
				?.value
				?: defaultValue
		}
		return defaultValue
	}
}
