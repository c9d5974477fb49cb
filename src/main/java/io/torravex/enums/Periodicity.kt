package io.torravex.enums

import io.torravex.engine.SimDate

import java.util.Locale

/**
 * How often recurring payments become due.
 *
 * @property months count of months an instance of this class represents, or 0 for `ONCE`
 */
enum class Periodicity(val months: Int) {
    /**
     * For events that occur once on a specific date
     */
    ONCE(0),

    /**
     * Calendar month, starting at first of the month, ending on last day of month
     */
    MONTHLY(1),

    /**
     * Calendar quarter, starting at January 1st, April 1st, July 1st, or October 1st; ending on March 31st, June 30th, September 30th, or December 31st.
     */
    QUARTERLY(3),

    /**
     * Calendar year, starting at the first day of the first month of year, ending on last day of the last month of year.
     */
    YEARLY(12);

    /**
     * @param date            current date this query is performed at
     * @param startDate       optional start date of record
     * @param endDate         optional end date of record
     * @return start of the period [date] belongs to or `null` if [date] is before [startDate], after [endDate], or for `ONCE`
     */
    fun startOfPeriod(date: SimDate, startDate: SimDate? = null, endDate: SimDate? = null): SimDate? {
        if (months == 0) return null
        // Only a given start date is checked; null means the record is open at that end.
        if (startDate?.let { date < it } == true) return null
        if (endDate?.let { date > it } == true) return null
        // Integer division floors the month down to the first month of its period, e.g. for
        // QUARTERLY and month 8: ((8 - 1) / 3) * 3 + 1 = 7.
        val periodeStartMonth = ((date.month - 1) / months) * months + 1
        val periodStart = SimDate.of(date.year, periodeStartMonth)
        // A record starting mid-period starts its first period at its own start date, not at the
        // calendar boundary.
        return SimDate.max(periodStart, startDate ?: periodStart)
    }

    /**
     * @param date            current date this query is performed at
     * @param startDate       optional start date of record
     * @param endDate         optional end date of record
     * @return `true` if [date] is start of a period, `false` if not, outside [startDate]/[endDate], or for `ONCE`
     */
    fun isStartOfPeriod(date: SimDate, startDate: SimDate? = null, endDate: SimDate? = null): Boolean =
        startOfPeriod(date, startDate, endDate)?.let { date == it } ?: false

    fun isStartOfPeriod(date: SimDate): Boolean =
        isStartOfPeriod(date, null, null)

    /**
     * @param date            current date this query is performed at
     * @param startDate       optional start date of record
     * @param endDate         optional end date of record
     * @return end of the period [date] belongs to or `null` if [date] is before [startDate] or after [endDate];
     *         for `ONCE` the earlier of [startDate] and [endDate], or `null` if neither is given
     */
    fun endOfPeriod(date: SimDate, startDate: SimDate? = null, endDate: SimDate? = null): SimDate? {
        // ONCE has no calendar period, so the record's own dates bound it; with one date given,
        // both arguments fall back to it and that date is returned.
        if (months == 0) return if (startDate == null && endDate == null) null else SimDate.min(startDate ?: endDate!!, endDate ?: startDate!!)
        require(months >= 0) { "months must be positive" }
        if (startDate?.let { date < it } == true) return null
        if (endDate?.let { date > it } == true) return null
        // Last month of the period containing the date, e.g. for QUARTERLY and month 8: 3 * ((8 -
        // 1) / 3 + 1) = 9; for YEARLY it is always 12.
        val periodeEndMonth = months * ((date.month - 1) / months + 1)
        val periodEnd = SimDate.of(date.year, periodeEndMonth)
        // A record ending mid-period ends its last period at its own end date, so the final period
        // may be short.
        return SimDate.min(periodEnd, endDate ?: periodEnd)
    }

    /**
     * @param date            current date this query is performed at
     * @param startDate       optional start date of record
     * @param endDate         optional end date of record
     * @return `true` if [date] is end of a period, `false` if not or outside [startDate]/[endDate]
     */
    fun isEndOfPeriod(date: SimDate, startDate: SimDate? = null, endDate: SimDate? = null): Boolean =
        endOfPeriod(date, startDate, endDate)?.let { date == it } ?: false

    fun isEndOfPeriod(date: SimDate): Boolean =
        isEndOfPeriod(date, null, null)

    companion object {
        // Number of months in YEARLY.
        const val MONTHS_IN_YEAR = 12

        // Case-insensitive lookup; an unknown name throws IllegalArgumentException.
        fun of(periodicity: String): Periodicity =
            Periodicity.valueOf(periodicity.uppercase(Locale.ROOT))
    }
}
