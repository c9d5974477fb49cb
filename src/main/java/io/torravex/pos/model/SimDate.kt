/*
 * Represents calendar months as one integer month count, so arithmetic, comparison and ranges
 * reduce to integer operations. The companion's of overloads return one cached instance per month
 * count, while the constructor itself bypasses that cache. Year and month are recovered from the
 * count by division and remainder by twelve.
 */
package io.torravex.pos.model

import java.time.LocalDate

// A month-precision date, stored as the number of months since year 0.
class SimDate(private val date: Int) : Comparable<SimDate> {
    fun year(): Int {
        // Example: count 24290 gives year 24290 / 12 = 2024, and month() gives (24290 % 12) + 1 =
        // 3.
        return date / MONTH_PER_YEAR
    }

    fun month(): Int {
        return (date % MONTH_PER_YEAR) + 1
    }

    fun addMonths(monthCount: Int): SimDate {
        return of(date + monthCount)
    }

    fun addYears(yearCount: Int): SimDate {
        return of(date + (yearCount * MONTH_PER_YEAR))
    }

    fun startOfYear(): SimDate {
        return of(year(), 1)
    }

    fun endOfYear(): SimDate {
        // Stays in the same year and returns its twelfth month.
        return of(year(), 12)
    }

    operator fun plus(monthCount: Int): SimDate {
        return addMonths(monthCount)
    }

    operator fun minus(monthCount: Int): SimDate {
        return addMonths(-monthCount)
    }

    operator fun minus(other: SimDate): Int {
        // Yields this minus other in months, so 2024.03 - 2023.12 is 3.
        return other.monthsBetween(this)
    }

    /**
     * Makes a..b produce every month from a to b inclusive, and fails when b is before a.
     */
    operator fun rangeTo(other: SimDate): List<SimDate> {
        return getSimDateList(this, other)
    }

    fun monthsBetween(other: SimDate): Int {
        return other.date - this.date
    }

    override fun compareTo(other: SimDate): Int {
        // Orders by raw month count, so a later month compares greater.
        return this.date - other.date
    }

    fun isBefore(other: SimDate): Boolean {
        return date < other.date
    }

    fun isAfter(other: SimDate): Boolean {
        return date > other.date
    }

    override fun toString(): String {
        // Zero-pads both parts, giving for example "2024.03".
        return String.format("%04d.%02d", year(), month())
    }

    companion object {
        const val MONTH_PER_YEAR: Int = 12

        @JvmStatic
        fun now(): SimDate {
            val now = LocalDate.now()
            // Uses the current local date from the system clock.
            return of(now.year, now.monthValue)
        }

        @JvmStatic
        fun of(year: Int, month: Int): SimDate {
            // Month must be 1 to 12, and the count is year * 12 + month - 1.
            require(month in 1..MONTH_PER_YEAR) { "valid month" }
            return of(year * MONTH_PER_YEAR + month - 1)
        }

        @JvmStatic
        fun of(localDate: LocalDate): SimDate {
            return of(localDate.year, localDate.monthValue)
        }

        @JvmStatic
        fun of(date: String): SimDate {
            // Only the shape "dddd.dd" is checked here, so "2024.13" passes and then fails the
            // month check in of(year, month).
            require(date.matches("\\d{4}\\.\\d{2}".toRegex())) { "valid date format" }
            val parts = date.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }

            require(2 == parts.size) { "valid date" }

            val year = parts[0].toInt()
            val month = parts[1].toInt()
            return of(year, month)
        }

        // cache of shared instances, keyed by month count
        private val simDates: MutableMap<Int, SimDate> = LinkedHashMap<Int, SimDate>()

        private fun of(date: Int): SimDate {
            return simDates.computeIfAbsent(date) { d: Int -> SimDate(d) }
        }

        @JvmStatic
        fun getSimDateList(startDate: SimDate, endDate: SimDate): List<SimDate> {
            require(startDate <= endDate) { "valid date range" }

            val dateList: MutableList<SimDate> = ArrayList<SimDate>()
            // The loop includes both endpoints, so 2024.01 to 2024.03 yields three entries.
            for (i in startDate.date..endDate.date) {
                dateList.add(of(i))
            }
            return dateList
        }

        @JvmStatic
        fun min(a: SimDate, b: SimDate): SimDate {
            // On equal dates this returns b.
            return if (a < b) a else b
        }

        @JvmStatic
        fun max(a: SimDate, b: SimDate): SimDate {
            // On equal dates this returns b.
            return if (a > b) a else b
        }
    }
}
