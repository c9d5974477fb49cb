package io.torravex.compo

import io.torravex.engine.Booking
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Timeseries
import io.torravex.holding.Holding
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Income
import io.torravex.holding.impl.core.Investment
import io.torravex.holding.impl.core.RealEstate
import io.torravex.holding.impl.core.TangibleAsset
import io.torravex.holding.impl.core.Transfer
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The compos and value providers the core holdings rest on, run through real projections reconciled 2025.12. */
class CompoTest {

    /**
     * The rates all differ, so a compo reading the wrong rate gives a wrong number. For example, 1
     * % credit gives the 60 of the interest test, and 6 % and 3 % give the 5,670 gain and 2,835
     * dividend.
     */
    private val env = rates(bond = 2.0, cashCredit = 1.0, cashDebit = 4.0, dividend = 3.0, capitalGain = 6.0)

    /**
     * target goes to the household's targetCashBalance, and null leaves cash without rebalancing.
     * end defaults to 2026.12, so a yearly run yields two periods.
     */
    private fun project(holdings: List<Holding>, cash: BankAccount = BankAccount("#internalCash", reconBalance = 0.0),
                        target: Double? = null, end: SimDate = SimDate.of(2026, 12)): List<ProjectionPeriod> {
        val household = Household.build(Timeseries.constValue("8001"), Timeseries.constValue(CivilStatus.SINGLE),
            Person.build("p", SimDate.of(1980, 1), Gender.FEMALE), null, SimDate.of(2025, 12), holdings, cash,
            Investment("#buffer", reconBalance = 0.0, assetAllocation = AssetAllocation()), target)
        val run = ProjectionEngine.build(StandInChTaxService()).createRun(household, end, Periodicity.YEARLY, env)
        return runBlocking { run.projection.toList() }
    }

    /**
     * filterIsInstance keeps the Lifecycle bookings, which carry the holding and trigCompo
     * compared here; the sum is signed, with outflows negative.
     */
    private fun ProjectionPeriod.flow(holding: Holding, compo: String) =
        bookings.filterIsInstance<Booking.Lifecycle>().filter { it.holding == holding && it.trigCompo == compo }.sumOf { it.amount }

    /** Sum of the bookings on internal cash triggered by [trig]. */
    private fun ProjectionPeriod.cashFrom(trig: Holding) =
        bookings.filterIsInstance<Booking.Lifecycle>().filter { it.holding.isInternalCash() && it.trigHolding == trig }.sumOf { it.amount }

    /**
     * Serves as source or sink of transfers; its own returns are never asserted.
     */
    private fun empty(tag: String, balance: Double = 0.0) = Investment(tag, reconBalance = balance, assetAllocation = AssetAllocation())

    @Test
    fun `yield compounds at its periodicity, fees read the twelve previous month ends`() {
        // 4 % a year booked quarterly on the previous month ends: 100, 101 (10,100), 102 (10,201), 103 (10,303)
        val asset = TangibleAsset("asset", reconBalance = 10_000.0, yieldRate = 4.0, yieldPeriodicity = Periodicity.QUARTERLY, insuranceRate = 1.2)
        // an asset bought at the end of June: its average balance already counts only Jun..Nov, no pro rata on top
        val source = empty("source", 24_000.0)
        val late = TangibleAsset("late", reconBalance = 0.0, insuranceRate = 12.0)
        val flat = RealEstate("flat", reconBalance = 0.0, maintenanceRate = 12.0)
        // ONCE with startDate 2026.06 books a single transfer at the end of June; the source's
        // 24,000 covers both 12,000 buys.
        val buys = listOf(late, flat).map { Transfer("buy${it.tag}", fromHolding = source, toHolding = it,
            amount = ValueProviders.constValue(12_000.0), periodicity = Periodicity.ONCE, startDate = SimDate.of(2026, 6)) }
        val year = project(listOf(asset, source, late, flat) + buys)[1]
        // Compounding quarterly gives 100 + 101 + 102 + 103 = 406, six more than the 400 of simple
        // interest at 4 %.
        assertEquals(406.0, year.flow(asset, "interest"))
        assertEquals(10_406.0, year.holdings[asset]!!.balance)
        // month ends 2025.12..2026.11: 3 x 10,000 + 3 x 10,100 + 3 x 10,201 + 3 x 10,303 = 121,812; * 1.2 % / 12 = 121.8
        assertEquals(-122.0, year.cashFrom(asset))
        assertEquals(-720.0, year.cashFrom(late))                    // 6 x 12,000 * 12 % / 12
        // Maintenance of real estate takes the same base as the asset's insurance: six month ends
        // of 12,000 at 12 % a year.
        assertEquals(-720.0, year.cashFrom(flat))
    }

    @Test
    fun `interest accrues only from the month after the holding is acquired`() {
        // the account is empty until 12,000 arrive at the end of June: interest for Jul..Dec only
        val source = empty("source", 12_000.0)
        val account = BankAccount("account", reconBalance = 0.0)
        val move = Transfer("move", fromHolding = source, toHolding = account, amount = ValueProviders.constValue(12_000.0),
            periodicity = Periodicity.ONCE, startDate = SimDate.of(2026, 6))
        val year = project(listOf(source, account, move))[1]
        assertEquals(60.0, year.flow(account, "creditInterest"))     // 12,000 * 1 % * 6 / 12
    }

    @Test
    fun `capital gain and dividend accrue on the previous month end and book apart`() {
        // 1,000 withdrawn each month end: previous month ends 100,000, 99,000 .. 89,000 sum to 1,134,000
        val investment = Investment("portfolio", reconBalance = 100_000.0, assetAllocation = AssetAllocation(stockPart = 100.0),
            withdrawalAmount = ValueProviders.constValue(1_000.0), withdrawalPeriodicity = Periodicity.MONTHLY)
        val period = project(listOf(investment))[1].holdings[investment]!!
        assertEquals(5_670.0, period.gain)         // 1,134,000 * 6 % / 12
        assertEquals(2_835.0, period.inflows)      // dividend 1,134,000 * 3 % / 12
        assertEquals(-12_000.0, period.outflows)
        // The balance is the reconciled 100,000 plus the gain plus the dividend inflows plus the
        // outflows, which are already negative.
        assertEquals(100_000.0 + 5_670 + 2_835 - 12_000, period.balance)
    }

    @Test
    fun `a cashflow starting within its period books a pro rata share`() {
        // No periodicity is given, and the test expects one full 12,000 in 2027 and 9,000 for the
        // nine active months of 2026.
        val income = Income("income", amount = ValueProviders.constValue(12_000.0), startDate = SimDate.of(2026, 4))
        val quarterly = Income("quarterly", amount = ValueProviders.constValue(3_000.0), periodicity = Periodicity.QUARTERLY, startDate = SimDate.of(2026, 2))
        val periods = project(listOf(income, quarterly), end = SimDate.of(2027, 12))
        assertEquals(9_000.0, periods[1].cashFrom(income))          // Apr..Dec: 9 / 12
        assertEquals(12_000.0, periods[2].cashFrom(income))
        // 11,000 in all: the first quarter pays for February and March only, and the other three
        // quarters pay in full.
        assertEquals(2_000.0 + 3 * 3_000.0, periods[1].cashFrom(quarterly))   // Feb..Mar: 2 / 3 of the first quarter
    }

    @Test
    fun `balance based value providers read their own holding or the given one`() {
        // currentRelativeValue without a holding reads the compo's own holding: 10 % of 10,000 at December
        val own = Investment("own", reconBalance = 10_000.0, assetAllocation = AssetAllocation(),
            withdrawalAmount = ValueProviders.currentRelativeValue(10.0))
        // with a holding, that holding's balance: 50 % of 4,000
        val other = empty("other", 4_000.0)
        val target = empty("target")
        val half = Transfer("half", fromHolding = other, toHolding = target, amount = ValueProviders.currentRelativeValue(50.0, other))
        // each month 1 % of the previous year-end balance: 12 x 100 in 2026, 12 x 88 (of 8,800) in 2027
        val yearEnd = Investment("yearEnd", reconBalance = 10_000.0, assetAllocation = AssetAllocation(),
            withdrawalAmount = ValueProviders.partialValue(ValueProviders.prevEoyBalance(), 1.0), withdrawalPeriodicity = Periodicity.MONTHLY)
        // The end date 2027.12 adds a third period, which the prevEoyBalance case needs.
        val periods = project(listOf(own, other, target, half, yearEnd), end = SimDate.of(2027, 12))
        assertEquals(-1_000.0, periods[1].flow(own, "withdrawal"))
        assertEquals(2_000.0, periods[1].holdings[target]!!.balance)
        assertEquals(-1_200.0, periods[1].flow(yearEnd, "withdrawal"))
        // 8,800 is the 10,000 of 2025.12 less the 1,200 withdrawn in 2026.
        assertEquals(-1_056.0, periods[2].flow(yearEnd, "withdrawal"))
    }
}
