/*
 * Checks the date arithmetic of SimDate and the period bounds that Periodicity computes, without
 * running a projection. It covers calendar quarter and year bounds, bounds clipped to a record's
 * start and end dates, and parsing of "year.month" strings with two-digit months.
 */
package io.torravex.engine

import io.torravex.enums.Periodicity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PeriodArithmeticTest {

    /**
     * Parses the same form that SimDate.toString prints.
     */
    private fun d(s: String) = SimDate.of(s)

    @Test
    fun `quarterly and yearly periods start and end on calendar bounds`() {
        assertEquals(d("2025.07"), Periodicity.QUARTERLY.startOfPeriod(d("2025.08")))
        assertEquals(d("2025.09"), Periodicity.QUARTERLY.endOfPeriod(d("2025.08")))
        assertEquals(d("2025.01"), Periodicity.YEARLY.startOfPeriod(d("2025.08")))
        assertEquals(d("2025.12"), Periodicity.YEARLY.endOfPeriod(d("2025.08")))
        assertTrue(Periodicity.YEARLY.isEndOfPeriod(d("2025.12")))
        assertFalse(Periodicity.QUARTERLY.isEndOfPeriod(d("2025.08")))
        assertTrue(Periodicity.MONTHLY.isEndOfPeriod(d("2025.08")))
    }

    @Test
    fun `a record's start and end date bound its periods`() {
        val start = d("2025.05")
        val end = d("2026.03")
        // Inside the first year the period starts at the record's start, not in January, and
        // inside the last year it ends at the record's end, not in December.
        assertEquals(start, Periodicity.YEARLY.startOfPeriod(d("2025.08"), start, end))
        assertEquals(end, Periodicity.YEARLY.endOfPeriod(d("2026.02"), start, end))
        assertTrue(Periodicity.YEARLY.isEndOfPeriod(end, start, end))
        // A date before the start or after the end lies in no period of the record, so endOfPeriod
        // returns null.
        assertNull(Periodicity.YEARLY.endOfPeriod(d("2025.04"), start, end))
        assertNull(Periodicity.YEARLY.endOfPeriod(d("2026.04"), start, end))
        // ONCE has a single period that ends at the start date, and none at all without a start
        // date.
        assertEquals(start, Periodicity.ONCE.endOfPeriod(d("2025.01"), start))
        assertNull(Periodicity.ONCE.endOfPeriod(d("2025.01")))
    }

    @Test
    fun `SimDate parses and counts months`() {
        val date = d("2025.08")
        assertEquals(2025, date.year)
        assertEquals(8, date.month)
        assertEquals("2025.08", date.toString())
        assertEquals(d("2026.02"), date + 6)
        // Subtraction counts the months between two dates, here 2025.03 minus 2024.12 = 3. A range
        // of SimDates counts both ends, so January to December has size 12.
        assertEquals(3, d("2025.03") - d("2024.12"))
        assertEquals(12, (d("2025.01")..d("2025.12")).size)
        assertThrows<IllegalArgumentException> { d("2025-8") }
        assertThrows<IllegalArgumentException> { d("2025.13") }
    }
}
