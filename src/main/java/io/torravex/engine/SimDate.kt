/*
 * Models a month-precision simulation date as one integer, the count of months since year 0 month
 * 1, with year and month derived by division and remainder. Arithmetic, ranges and parsing all
 * funnel through the private of(Int) factory, which caches one instance per month index so
 * repeated lookups reuse objects. Jackson writes the value as its zero-padded YYYY.MM string, and
 * of(String) parses that form back.
 */
package io.torravex.engine

import com.fasterxml.jackson.annotation.JsonValue
import java.time.LocalDate
import kotlinx.serialization.Serializable

// date is the number of months since year 0, month 1
@Serializable
class SimDate(private val date: Int) : Comparable<SimDate> {

    /**
     * Example: date 24293 gives year 24293 / 12 = 2024 and month 24293 % 12 + 1 = 6, printed as
     * 2024.06.
     */
    val year: Int = date / MONTHS_PER_YEAR
    val month: Int = date % MONTHS_PER_YEAR + 1

    val isStartOfYear: Boolean = month == 1
    fun startOfYear() : SimDate = of(year, 1)
    val isEndOfYear: Boolean = month == 12
    fun endOfYear() : SimDate = of(year, 12)

    operator fun plus(monthCount : Int) : SimDate = addMonths(monthCount)
    operator fun minus(monthCount : Int) : SimDate = addMonths(-monthCount)
    /**
     * Result is this minus other in months, so 2024.06 - 2024.01 is 5.
     */
    operator fun minus(other: SimDate) : Int = other.monthsBetween(this)
    /**
     * Years are added first, then months; months past December carry into the year through the
     * index, so 2024.11 plus 1 year 3 months gives 2026.02.
     */
    operator fun plus(age : SimAge) : SimDate = addYears(age.years).addMonths(age.months)

    operator fun rangeTo(other : SimDate) : List<SimDate> = getSimDateList(this, other)

    fun addYears(yearCount: Int) : SimDate = of(date + yearCount * MONTHS_PER_YEAR)
    fun addMonths(monthCount: Int) : SimDate = of(date + monthCount)

    fun monthsBetween(other: SimDate): Int = other.date - date

    override operator fun compareTo(other: SimDate) : Int = date - other.date

    fun isBefore(other: SimDate) : Boolean = date < other.date
    fun isAfter(other: SimDate) : Boolean = date > other.date

    /**
     * Both bounds are inclusive; if from is after to, nothing matches.
     */
    fun isBetween(from: SimDate, to: SimDate) : Boolean = date in from.date..to.date

    @JsonValue
    override fun toString(): String = "%04d.%02d".format(year, month)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimDate) return false
        return date == other.date
    }

    override fun hashCode(): Int {
        return date
    }

    companion object {

        const val MONTHS_PER_YEAR = 12

        // one cached instance per month index
        private val simDates = mutableMapOf<Int, SimDate>()

        val MIN = SimDate.of(0)
        val MAX = SimDate.of(Int.MAX_VALUE)

        @JvmStatic
        fun now() : SimDate {
            val now = LocalDate.now()
            return of(now.year, now.monthValue)
        }

        @JvmStatic
        fun of(year: Int, month: Int): SimDate {
            // Months outside 1..12 throw IllegalArgumentException instead of rolling into another
            // year.
            require(month in 1..MONTHS_PER_YEAR) { "valid month" }
            return of(year * MONTHS_PER_YEAR + month - 1)
        }

        @JvmStatic
        fun of(localDate: LocalDate): SimDate = of(localDate.year, localDate.monthValue)

        @JvmStatic
        fun of(date: String): SimDate {
            // The pattern admits 00 or 13 as months; those are rejected later by of(year, month).
            require(date.matches("\\d{4}\\.\\d{2}".toRegex())) { "valid date format [$date]" }
            val dateParts = date.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            require(dateParts.size == 2) { "valid date [$date]" }
            val year = dateParts[0].toInt()
            val month = dateParts[1].toInt()
            return of(year, month)
        }

        /**
         * computeIfAbsent keeps the first instance created for an index, so equal months from
         * these factories share one object.
         */
        private fun of(date: Int): SimDate = simDates.computeIfAbsent(date) { d -> SimDate(d) }

        @JvmStatic
        fun getSimDateList(startDate: SimDate, endDate: SimDate) : List<SimDate> {
            // Equal dates yield a one-element list, since the loop includes endDate.
            require(startDate <= endDate) { "valid date range" }
            val dateList = mutableListOf<SimDate>()
            for (i in startDate.date..endDate.date) {
                val simDate = of(i)
                dateList.add(simDate)
            }
            return dateList
        }

        @JvmStatic
        fun min(vararg dates: SimDate?): SimDate {
            // Nulls are ignored; if every argument is null or none is given, an
            // IllegalArgumentException is thrown.
            val nonNullDates = dates.filterNotNull()
            require(nonNullDates.isNotEmpty()) { "At least one non-null date is required" }
            return nonNullDates.min()
        }

        @JvmStatic
        fun max(vararg dates: SimDate?): SimDate {
            val nonNullDates = dates.filterNotNull()
            require(nonNullDates.isNotEmpty()) { "At least one non-null date is required" }
            return nonNullDates.max()
        }

    }

}
