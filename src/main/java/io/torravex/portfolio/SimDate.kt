/*
 * Represents a calendar month as one integer month index and interns instances in a
 * companion-level map, so each month maps to a single shared object. Every factory and every
 * arithmetic operation ends in the private of(Int), which looks up or creates the cached instance.
 * Because equals is not overridden, equal months compare equal with == only through this
 * interning. Ordering, differences and ranges all work directly on the index.
 */
package io.torravex.portfolio

import java.time.LocalDate

class SimDate(
    // months counted from January of year 0 (year * 12 + month - 1)
    private val date: Int) : Comparable<SimDate> {

    fun year(): Int {
        // Example: index 24301 is 2025 * 12 + 1, so year() gives 2025 and month() gives 2.
        return date / MONTH_PER_YEAR
    }

    fun month(): Int {
        return date % MONTH_PER_YEAR + 1
    }

    fun addMonths(monthCount: Int): SimDate {
        return of(date + monthCount)
    }

    fun addYears(yearCount: Int): SimDate {
        return of(date + yearCount * MONTH_PER_YEAR)
    }

    fun startOfYear(): SimDate {
        return of(year(), 1)
    }

    fun endOfYear(): SimDate {
        return of(year(), MONTH_PER_YEAR)
    }

    operator fun plus(monthCount: Int): SimDate {
        return addMonths(monthCount);
    }

    operator fun minus(monthCount: Int): SimDate {
        return addMonths(-monthCount)
    }

    operator fun minus(other: SimDate): Int {
        // a - b counts the months from b to a, so 2025.03 - 2025.01 gives 2.
        return other.monthsBetween(this)
    }

    operator fun rangeTo(other: SimDate): List<SimDate> {
        return getSimDateList(this, other)
    }

    fun monthsBetween(other: SimDate): Int {
        return other.date - this.date
    }

    override operator fun compareTo(other: SimDate): Int {
        // Subtracting the indices gives a positive result when this month is later and zero for
        // the same month.
        return this.date - other.date
    }

    fun isBefore(other: SimDate): Boolean {
        return date < other.date
    }

    fun isAfter(other: SimDate): Boolean {
        return date > other.date
    }

    override fun toString(): String {
        return "%04d.%02d".format(year(), month())
    }

    companion object {
        // cache of interned instances, keyed by month index
        private val simDates: MutableMap<Int, SimDate> = mutableMapOf()
        const val MONTH_PER_YEAR = 12

        @JvmStatic
        fun now(): SimDate {
            val now = LocalDate.now()
            return of(now.year, now.monthValue)
        }

        @JvmStatic
        fun of(year: Int, month: Int): SimDate {
            // The month range is checked only here, and both the string and LocalDate factories
            // pass through this check.
            require(month in 1..MONTH_PER_YEAR) { "valid month" }
            return of(year * MONTH_PER_YEAR + month - 1)
        }

        @JvmStatic
        fun of(localDate: LocalDate): SimDate {
            return of(localDate.year, localDate.monthValue)
        }

        @JvmStatic
        fun of(date: String): SimDate {
            // "2025.13" passes the pattern but fails the month check in of(year, month).
            require(date.matches(Regex("\\d{4}\\.\\d{2}"))) { "valid date format" }
            val parts = date.split(Regex("\\."))
            require(parts.size == 2) { "valid date" }
            val (year, month) = parts.map(String::toInt)

            return of(year, month)
        }

        private fun of(date: Int): SimDate {
            // The cache keeps every month ever requested, so repeated requests return the
            // identical instance.
            return simDates.computeIfAbsent(date) {
                SimDate(date)
            }
        }

        @JvmStatic
        fun getSimDateList(startDate: SimDate, endDate: SimDate): List<SimDate> {
            require(startDate <= endDate) { "valid date range" }
            val dateList: MutableList<SimDate> = ArrayList()
            // Both ends are included, so 2025.01 to 2025.03 yields three months.
            for (i in startDate.date..endDate.date) {
                dateList.add(of(i))
            }
            return dateList
        }

        @JvmStatic
        fun min(a: SimDate, b: SimDate): SimDate {
            // When both months are equal, b is returned.
            return if (a < b) a else b
        }

        @JvmStatic
        fun max(a: SimDate, b: SimDate): SimDate {
            return if (a > b) a else b
        }
    }
}
