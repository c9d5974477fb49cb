/*
 * Represents a simulation month as a single month count, deriving year and month from it and
 * offering month arithmetic, ordering, inclusive ranges and a zero-padded text form. The
 * companion's of overloads validate year-month, LocalDate and text input and feed a cache holding
 * one instance per month count.
 */
package io.torravex.util

import com.fasterxml.jackson.annotation.JsonValue
import java.time.LocalDate

// date counts months since year 0 (0 = January of year 0)
class SimDate(private val date: Int): Comparable<SimDate> {

    val year = date / MONTHS_PER_YEAR
    /**
     * For date 24245, year is 24245 / 12 = 2020 and month is 24245 % 12 + 1 = 6.
     */
    val month = date % MONTHS_PER_YEAR + 1
    val isStartOfYear = month == 1
    val isEndOfYear = month == 12

    fun addMonths(monthCount: Int) =
        of(date + monthCount)

    fun addYears(yearCount: Int) =
        of(date + yearCount * MONTHS_PER_YEAR)

    fun startOfYear(): SimDate =
        of(year, 1)

    fun endOfYear(): SimDate =
        of(year, 12)

    fun plus(monthCount: Int) =
        addMonths(monthCount)

    fun minus(monthCount: Int) =
        addMonths(-monthCount)

    /**
     * Returns this minus other in months, so 2020.06 minus 2020.01 is 5.
     */
    fun minus(other: SimDate) =
        other.monthsBetween(this)

    operator fun rangeTo(other: SimDate) =
        getSimDateList(this, other)

    fun monthsBetween(other: SimDate) =
        other.date - date

    override fun compareTo(other: SimDate) =
        date - other.date

    fun isBefore(other: SimDate) =
        date < other.date

    fun isAfter(other: SimDate) =
        date > other.date

    @JsonValue
    override fun toString() =
        String.format("%04d.%02d", year, month)

    companion object {

        const val MONTHS_PER_YEAR = 12

        @JvmStatic
        fun now(): SimDate {
            val now = LocalDate.now()
            return of(now.year, now.monthValue)
        }

        @JvmStatic
        fun of(year: Int, month: Int): SimDate {
            if (month !in 1..MONTHS_PER_YEAR)
                throw IllegalArgumentException("valid month")
            // of(2020, 6) stores 2020 * 12 + 5 = 24245.
            return of(year * MONTHS_PER_YEAR + month - 1)
        }

        @JvmStatic
        fun of(localDate: LocalDate): SimDate =
            of(localDate.year, localDate.monthValue)

        @JvmStatic
        fun of(date: String): SimDate {
            // The pattern requires four year digits and two month digits; a month such as 13
            // passes it but is rejected by of(year, month).
            if (!date.matches("\\d{4}\\.\\d{2}".toRegex()))
                throw IllegalArgumentException("valid date format")
            val parts = date.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size != 2)
                throw IllegalArgumentException("valid date")
            val year = parts[0].toInt()
            val month = parts[1].toInt()
            return of(year, month)
        }

        // instances are cached, one per month
        private fun of(date: Int): SimDate =
            simDates.computeIfAbsent(date) { SimDate(date) }

        // all months from startDate to endDate, both included
        @JvmStatic
        fun getSimDateList(startDate: SimDate, endDate: SimDate): List<SimDate> {
            // Equal dates are allowed and give a one-element list.
            if (startDate > endDate)
                throw IllegalArgumentException("valid date range")
            val dateList = mutableListOf<SimDate>()
            for (month in startDate.date .. endDate.date)
                dateList.add(of(month))
            return dateList
        }

        // When a and b are the same month, both min and max return b.
        @JvmStatic
        fun min(a: SimDate, b: SimDate) =
            if (a < b) a else b

        @JvmStatic
        fun max(a: SimDate, b: SimDate) =
            if (a > b) a else b

        // SimDate does not override equals, so this cache is what makes two dates built through of
        // for the same month equal under ==.
        private val simDates = mutableMapOf<Int, SimDate>()

    }

}
