package io.torravex.holding.impl.ch

import io.torravex.engine.Booking
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Environment
import io.torravex.env.Timeserie
import io.torravex.env.Timeseries
import io.torravex.holding.Holding
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Investment
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Shared helpers for the tests of holding.impl.ch: a household projected with all market rates at
// zero, so that only the holdings under test book anything.

internal fun d(year: Int, month: Int) = SimDate.of(year, month)

/**
 * Wraps a lambda as a Timeserie so that a test can make a value depend on the date, such as a
 * salary paid only in some months or a zip that changes with the year.
 */
internal fun <T> series(f: (SimDate) -> T) = object : Timeserie<T> {
    override fun getValue(date: SimDate): T = f(date)
}

/**
 * Civil status follows partner2 by default: SINGLE without one, MARRIED with one. Internal cash
 * starts at 10,000, and every cash total asserted below counts that opening balance.
 */
internal fun project(
    partner1: Person,
    partner2: Person?,
    holdings: List<Holding>,
    endDate: SimDate,
    civilStatus: Timeserie<CivilStatus> = Timeseries.constValue(if (partner2 == null) CivilStatus.SINGLE else CivilStatus.MARRIED),
    zip: Timeserie<String> = Timeseries.constValue("8001"),
    reconDate: SimDate = d(2025, 12),
    periodicity: Periodicity = Periodicity.MONTHLY,
    environment: Environment = rates(),
    cash: Double = 10_000.0,
    buffer: Double = 0.0,
): List<ProjectionPeriod> {
    // Tests find these two holdings by their tags "#internalCash" and "#bufferInvestment", so the
    // tags must stay as they are.
    val household = Household.build(
        zip, civilStatus, partner1, partner2, reconDate, holdings,
        BankAccount("#internalCash", reconBalance = cash),
        Investment("#bufferInvestment", reconBalance = buffer, assetAllocation = AssetAllocation())
    )
    val run = ProjectionEngine.build(StandInChTaxService()).createRun(household, endDate, periodicity, environment)
    // The whole flow is collected before returning, so a projection has to stop at endDate or this
    // never returns.
    return runBlocking { run.projection.toList() }
}

/** Sum of the bookings on holding [on] triggered by holding [trig] (and its compo [compo]) from [from] to [to]. */
internal fun List<ProjectionPeriod>.booked(
    on: String, trig: String, compo: String? = null, from: SimDate = SimDate.MIN, to: SimDate = SimDate.MAX
): Double = flatMap { it.bookings }.filterIsInstance<Booking.Lifecycle>()
    .filter { it.holding.tag == on && it.trigHolding.tag == trig && (compo == null || it.trigCompo == compo) }
    .filter { it.date.isBetween(from, to) }
    .sumOf { it.amount }

/** Bookings on internal cash triggered by [trig] in the single month [date]. */
internal fun List<ProjectionPeriod>.cash(trig: String, date: SimDate, compo: String? = null) =
    booked("#internalCash", trig, compo, date, date)

class ChHoldingsTest {

    private val anna = Person.build("anna", d(1980, 6), Gender.FEMALE)

    @Test
    fun `a gross salary pays its income and takes the social deductions, a net salary only its income`() {
        // The three salaries run in one projection, and every assertion filters by the salary's
        // tag, so their bookings never mix.
        val periods = project(anna, null, listOf(
            ChSalary("gross", anna, endDate = d(2026, 9), amount = Timeseries.constValue(10_000.0), periodicity = Periodicity.MONTHLY),
            ChSalary("net", anna, endDate = d(2030, 1), amount = Timeseries.constValue(4_000.0),
                periodicity = Periodicity.MONTHLY, isGross = false),
            ChSalary("yearly", anna, endDate = d(2030, 1), amount = Timeseries.constValue(1_000.0), isGross = false),
        ), d(2026, 12))
        // a yearly salary pays the twelve monthly amounts of its year in December
        assertEquals(12_000.0, periods.cash("yearly", d(2026, 12)))

        // The gross income compo is the full 10,000; the deductions are booked as their own compo.
        assertEquals(10_000.0, periods.cash("gross", d(2026, 1), ChSalary.GROSS_INCOME_COMPO))
        // (5.3 + 1.1 + 1.2) % of 10,000 = 760 a month, taken from internal cash
        assertEquals(-760.0, periods.cash("gross", d(2026, 1), ChSalary.SOCIAL_DEDUCTIONS_COMPO))
        // January to September, then the end date stops both flows
        assertEquals(9 * (10_000.0 - 760.0), periods.booked("#internalCash", "gross"))
        // The end date 2026.09 is inclusive: September is paid and October is not.
        assertEquals(0.0, periods.cash("gross", d(2026, 10)))
        // the net salary has no deductions
        assertEquals(4_000.0, periods.cash("net", d(2026, 1)))
        // The end date is 2030.01, but the projection stops at 2026.12, so there are twelve
        // months.
        assertEquals(12 * 4_000.0, periods.booked("#internalCash", "net"))
        // deductions go to external cash, so the projection's internal cash holds the net amounts
        assertEquals(10_000.0 + 9 * 9_240.0 + 12 * 4_000.0 + 12_000.0, periods.last().holdings.values.first { it.holding.tag == "#internalCash" }.balance)
    }

    @Test
    fun `a salary ends at its owner's death`() {
        val carl = Person.build("carl", d(1975, 3), Gender.MALE, deathDate = d(2028, 5))
        val periods = project(carl, null, listOf(ChSalary("salary", carl, endDate = d(2040, 1),
            amount = Timeseries.constValue(6_500.0), periodicity = Periodicity.MONTHLY)), d(2028, 12))
        // The death month is still paid: 6,500 less 7.6 % (494).
        assertEquals(6_500.0 - 494.0, periods.cash("salary", d(2028, 5)))
        // From the month after death onwards nothing is booked.
        assertEquals(0.0, periods.booked("#internalCash", "salary", from = d(2028, 6)))
    }

    @Test
    fun `a salary starting inside its period takes deductions on the months it is active`() {
        // The salary is quarterly, with 1,500 a month from May, and is paid at quarter ends.
        val periods = project(anna, null, listOf(ChSalary("salary", anna, startDate = d(2026, 5), endDate = d(2030, 1),
            amount = Timeseries.constValue(1_500.0), periodicity = Periodicity.QUARTERLY)), d(2026, 9))
        // May and June: 3,000 gross, 7.6 % of it deducted
        assertEquals(3_000.0, periods.cash("salary", d(2026, 6), ChSalary.GROSS_INCOME_COMPO))
        // 7.6 % of the 3,000 gross for May and June is 228.
        assertEquals(-228.0, periods.cash("salary", d(2026, 6), ChSalary.SOCIAL_DEDUCTIONS_COMPO))
        // The September quarter is a full one: 4,500 gross less 7.6 % (342).
        assertEquals(4_500.0 - 342.0, periods.cash("salary", d(2026, 9)))
    }
}
