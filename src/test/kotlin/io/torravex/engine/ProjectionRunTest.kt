/*
 * Drives the projection engine end to end with all market rates at zero, so every balance change
 * comes from the holdings' own flows and can be added up by hand. household builds a one-person
 * household reconciled at 2025.12 by default, with a buffer investment. run creates a run and
 * periods collects its projection flow. The tests cover which periods are emitted, the order of
 * steps within a December, refused periodicities, a failing consumer, the rounding and validity
 * rules of bookings, holding cash at a target through the buffer, and profit shares.
 */
package io.torravex.engine

import io.torravex.compo.ValueProviders
import io.torravex.enums.BookingKind
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Timeseries
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.impl.ch.ChTax
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Expense
import io.torravex.holding.impl.core.Income
import io.torravex.holding.impl.core.Investment
import io.torravex.holding.impl.core.Liability
import io.torravex.holding.impl.core.Transfer
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProjectionRunTest {

    /**
     * rates() without arguments sets every market rate to 0.
     */
    private val zeroRates = rates()

    private fun d(s: String) = SimDate.of(s)

    private val person = Person.build("p", d("1980.01"), Gender.FEMALE)

    /**
     * internalCash defaults to a new account reconciled at cash. Tests that need the account
     * object itself, say as a Transfer's fromHolding, pass their own, and cash is then unused.
     */
    private fun household(holdings: List<Holding>, cash: Double, buffer: Double = 0.0, target: Double? = null,
                          reconDate: String = "2025.12", internalCash: BankAccount = BankAccount("#internalCash", reconBalance = cash)) =
        Household.build(
            zip = Timeseries.constValue("8001"),
            civilStatus = Timeseries.constValue(CivilStatus.SINGLE),
            partner1 = person,
            reconDate = d(reconDate),
            holdings = holdings,
            internalCash = internalCash,
            bufferInvestment = Investment("#buffer", reconBalance = buffer, assetAllocation = AssetAllocation(100.0, 0.0, 0.0)),
            targetCashBalance = target
        )

    /**
     * Only builds the run. periods collects its flow, while the consumer test calls
     * consumeProjection on the run directly.
     */
    private fun run(household: Household, end: String, periodicity: Periodicity = Periodicity.YEARLY) =
        ProjectionEngine.build(StandInChTaxService()).createRun(household, d(end), periodicity, zeroRates)

    private fun periods(household: Household, end: String, periodicity: Periodicity = Periodicity.YEARLY) =
        runBlocking { run(household, end, periodicity).projection.toList() }

    @Test
    fun `a yearly run emits one period per year with balances as the flows add up`() {
        val income = Income("income", amount = ValueProviders.constValue(60_000.0))
        val expense = Expense("expense", amount = ValueProviders.constValue(24_000.0))
        val loan = Liability("loan", reconBalance = -100_000.0, interestRate = 0.0)
        val hh = household(listOf(income, expense, loan), cash = 10_000.0)
        // The end date 2028.06 is not a December, yet the last period is 2028.12: a yearly period
        // always ends at the calendar year end.
        val periods = periods(hh, "2028.06")
        assertEquals(listOf("2025.12", "2026.12", "2027.12", "2028.12"), periods.map { it.date.toString() })
        // cash: 10000 reconciled, then +60000 -24000 = +36000 per year
        assertEquals(listOf(10_000.0, 46_000.0, 82_000.0, 118_000.0), periods.map { it.holdings[hh.internalCash]!!.balance })
        // An interestRate of 0.0 keeps the loan at its reconciled balance.
        assertEquals(listOf(-100_000.0, -100_000.0, -100_000.0, -100_000.0), periods.map { it.holdings[loan]!!.balance })
        val y2027 = periods[2].holdings[hh.internalCash]!!
        assertEquals(60_000.0, y2027.inflows)
        assertEquals(-24_000.0, y2027.outflows)
        // balance leaves external cash out: cash + loan
        assertEquals(-18_000.0, periods[2].balance())
        // turnover: the two cash bookings of the year on internal cash
        assertEquals(36_000.0, periods[2].turnover())
        // the cashflows book against external cash: -36000 per year
        assertEquals(-72_000.0, periods[2].holdings[hh.externalCash]!!.balance)
    }

    @Test
    fun `monthly emits every month, yearly every December, both from the reconciliation period`() {
        // hh is a function, so each run gets new holdings. Holdings keep the balance a run left
        // them with, as the booking rules test relies on, so the same objects are not reused
        // across runs.
        fun hh() = household(listOf(
            Income("salary", amount = ValueProviders.constValue(1_000.0), periodicity = Periodicity.MONTHLY),
            ChTax("tax")), cash = 5_000.0, reconDate = "2025.10")
        val yearly = periods(hh(), "2027.03")
        assertEquals(listOf("2025.12", "2026.12", "2027.12"), yearly.map { it.date.toString() })
        // 2025.11 and 2025.12 pay 1000 each into the first period
        val h = yearly[0].holdings.keys.first { it.tag == "#internalCash" }
        assertEquals(7_000.0, yearly[0].holdings[h]!!.balance)
        // twelve monthly payments grouped into one booking at the period end
        val salary = yearly[1].bookings.filter { it.holding == h && it.bookingKind == BookingKind.CASHFLOW
                && (it as Booking.Lifecycle).trigHolding.tag == "salary" }
        // The expected booking is a single CASHFLOW of 12,000 on internal cash dated 2026.12, with
        // external cash as counterpart and compo "income". The trigger holding is taken from the
        // actual booking, since the Income object is out of reach.
        assertEquals(listOf(Booking.Lifecycle(h, d("2026.12"), BookingKind.CASHFLOW, 12_000.0, h.household.externalCash,
            salary[0].let { (it as Booking.Lifecycle).trigHolding }, "income")), salary)
        assertEquals(12_000.0, yearly[1].holdings[h]!!.inflows)
        // tax only for the first full year, on the December period
        assertEquals(listOf(null, 2026, 2027), yearly.map { it.taxInfo?.year })

        val monthly = periods(hh(), "2026.03", Periodicity.MONTHLY)
        // A MONTHLY run starts at the reconciliation month itself, 2025.10, and then emits every
        // month.
        assertEquals(listOf("2025.10", "2025.11", "2025.12", "2026.01", "2026.02", "2026.03"), monthly.map { it.date.toString() })
        val cash = monthly[0].holdings.keys.first { it.tag == "#internalCash" }
        assertEquals(listOf(5_000.0, 6_000.0, 7_000.0, 8_000.0, 9_000.0, 10_000.0), monthly.map { it.holdings[cash]!!.balance })
        assertEquals(listOf(0.0, 1_000.0, 1_000.0, 1_000.0, 1_000.0, 1_000.0), monthly.map { it.holdings[cash]!!.inflows })
        // The first monthly period holds only the reconcile booking, which is why its inflows are
        // 0.
        assertEquals(listOf(BookingKind.RECONCILE), monthly[0].bookings.map { it.bookingKind })
        // The only December in range is 2025.12, whose year began before the October
        // reconciliation, so no period carries taxInfo.
        assertTrue(monthly.all { it.taxInfo == null })
    }

    @Test
    fun `a December runs lifecycle, then transfers, then taxes, then rebalancing`() {
        // The test's own account, passed as internalCash, so the sweep can name it as fromHolding.
        val cash = BankAccount("#internalCash", reconBalance = 10_000.0)
        val inv = Investment("inv", reconBalance = 0.0, assetAllocation = AssetAllocation(100.0, 0.0, 0.0))
        // listed first, it still sees the income of the same month: it moves half of the cash then held
        val sweep = Transfer("sweep", fromHolding = cash, toHolding = inv, amount = ValueProviders.currentRelativeValue(50.0, cash))
        val tax = ChTax("tax")
        val hh = household(listOf(sweep, inv, Income("income", owner = person, amount = ValueProviders.constValue(60_000.0)), tax),
            cash = 0.0, target = 20_000.0, internalCash = cash)
        val periods = periods(hh, "2026.12")
        // the reconciliation month runs no lifecycle: nothing swept
        assertEquals(10_000.0, periods[0].holdings[cash]!!.balance)
        val p = periods[1]
        val taxes = -p.bookings.filter { it.holding == cash && (it as Booking.Lifecycle).trigHolding == tax }.sumOf { it.amount }
        assertTrue(taxes > 0.0)
        assertEquals(2026, p.taxInfo?.year)
        // (10000 + 60000) / 2 = 35000 swept; cash 35000 - taxes, brought to the target from the buffer's 15000 - taxes
        assertEquals(35_000.0, p.holdings[inv]!!.balance)
        assertEquals(20_000.0, p.holdings[cash]!!.balance)
        assertEquals(15_000.0 - taxes, p.holdings[hh.bufferInvestment]!!.balance)
        // profit: income 60000, the sweep out and the taxes
        assertEquals(25_000.0 - taxes, p.profit)
    }

    @Test
    fun `quarterly and once are refused, a consumer's exception ends the run`() {
        // createRun itself throws for QUARTERLY and ONCE, before any period is produced.
        val hh = household(listOf(Income("income", amount = ValueProviders.constValue(1_000.0))), cash = 0.0)
        for (p in listOf(Periodicity.QUARTERLY, Periodicity.ONCE))
            assertThrows<IllegalStateException> { run(hh, "2027.12", p) }

        val seen = mutableListOf<String>()
        // consumeProjection passes the consumer's exception on: the failing require surfaces as an
        // IllegalArgumentException with its own message.
        val ex = assertThrows<IllegalArgumentException> {
            run(hh, "2030.12").consumeProjection(object : ProjectionConsumer {
                override fun accept(item: ProjectionPeriod) {
                    seen += item.date.toString()
                    // Fails on the third period, after recording it, so three dates are seen out
                    // of the six the run would produce.
                    require(seen.size < 3) { "stop" }
                }
            })
        }
        assertEquals("stop", ex.message)
        assertEquals(listOf("2025.12", "2026.12", "2027.12"), seen)
    }

    @Test
    fun `booking rules of a holding`() {
        // With no holdings and no target nothing moves, so after the run cash and buffer still
        // hold 1,000 and 500.
        val hh = household(emptyList(), cash = 1_000.0, buffer = 500.0)
        val cash = hh.internalCash
        val buffer = hh.bufferInvestment
        // The run is consumed first, so the holdings' last month end is 2026.12, and the hand-made
        // bookings are dated 2027.01.
        run(hh, "2026.12").consumeProjection(object : ProjectionConsumer { override fun accept(item: ProjectionPeriod) {} })
        val next = d("2027.01")
        // whole units, ties to even: 12.5 -> 12, 0.6 -> 1
        cash.bookCashflow(next, BookingKind.CASHFLOW, 12.5, cash, "t")
        cash.bookCashflow(next, BookingKind.CASHFLOW, 0.6, cash, "t")
        assertEquals(1_013.0, cash.balance)
        assertEquals(-13.0, hh.externalCash.balance)
        // a transfer moves the same amount out of one holding and into the other
        cash.bookTransfer(next, 100.4, buffer, cash, "t")
        assertEquals(1_113.0, cash.balance)
        assertEquals(400.0, buffer.balance)
        // Both calls that involve external cash are refused, the second one also having the same
        // holding on both sides.
        assertThrows<IllegalArgumentException> { cash.bookTransfer(next, 1.0, hh.externalCash, cash, "t") }
        assertThrows<IllegalArgumentException> { hh.externalCash.bookTransfer(next, 1.0, cash, cash, "t") }
        // before the last month end
        assertThrows<IllegalArgumentException> { cash.bookCashflow(d("2026.11"), BookingKind.CASHFLOW, 1.0, cash, "t") }
        // The refused bookings left cash unchanged.
        assertEquals(1_113.0, cash.balance)
    }

    @Test
    fun `target cash balance is kept through the buffer in both directions, zero or none leaves cash`() {
        // The income starts only in 2027, so 2026 has just the 1,000 expense, and that year draws
        // on the buffer.
        fun hh(target: Double?) = household(listOf(
            Income("income", amount = ValueProviders.constValue(40_000.0), startDate = d("2027.01")),
            Expense("expense", amount = ValueProviders.constValue(1_000.0))), cash = 5_000.0, buffer = 3_000.0, target = target)
        val h = hh(20_000.0)
        val periods = periods(h, "2027.12")
        // 2026: cash 5000 - 1000 = 4000, gap 16000 but the buffer holds only 3000 -> cash 7000, buffer 0
        assertEquals(7_000.0, periods[1].holdings[h.internalCash]!!.balance)
        assertEquals(0.0, periods[1].holdings[h.bufferInvestment]!!.balance)
        // Profit counts only the holdings' flows; cash drawn from the buffer is not profit.
        assertEquals(-1_000.0, periods[1].profit)
        // 2027: 7000 + 40000 - 1000 = 46000, 26000 above the target goes to the buffer
        assertEquals(20_000.0, periods[2].holdings[h.internalCash]!!.balance)
        assertEquals(26_000.0, periods[2].holdings[h.bufferInvestment]!!.balance)
        assertEquals(39_000.0, periods[2].profit)
        // Target 0 and no target give the same result: the buffer keeps its 3,000 and cash ends at
        // 5,000 - 2 x 1,000 + 40,000 = 43,000.
        for (target in listOf(0.0, null)) {
            val h0 = hh(target)
            val last = periods(h0, "2027.12").last()
            assertEquals(43_000.0, last.holdings[h0.internalCash]!!.balance)
            assertEquals(3_000.0, last.holdings[h0.bufferInvestment]!!.balance)
        }
    }

    @Test
    fun `profit shares go to rebalancing holdings, capped by the available profit`() {
        fun hh(target: Double): Pair<Household, List<Investment>> {
            val cash = BankAccount("#internalCash", reconBalance = 10_000.0)
            val a = Investment("a", reconBalance = 0.0, assetAllocation = AssetAllocation(100.0, 0.0, 0.0),
                contributionAmount = ValueProviders.constValue(1_000.0))
            val b = Investment("b", reconBalance = 0.0, assetAllocation = AssetAllocation(100.0, 0.0, 0.0))
            val holdings = listOf(
                Income("income", amount = ValueProviders.constValue(13_000.0)),
                Expense("expense", amount = ValueProviders.constValue(2_000.0)), a, b,
                Transfer("shareA", fromHolding = cash, toHolding = a, amount = ValueProviders.profitShare(0.6),
                    projectionPhase = ProjectionPhase.EOY_REBALANCE),
                Transfer("shareB", fromHolding = cash, toHolding = b, amount = ValueProviders.profitShare(5_000.0),
                    projectionPhase = ProjectionPhase.EOY_REBALANCE))
            return household(holdings, cash = 0.0, target = target, internalCash = cash) to listOf(a, b)
        }
        val (h, inv) = hh(5_000.0)
        // Cash before the shares is 10,000 + 13,000 - 2,000 - 1,000 = 20,000.
        val p = periods(h, "2026.12").last()
        // profit 13000 - 2000 - 1000 (contribution out of cash) = 10000; cash 20000 before the shares
        assertEquals(10_000.0, p.profit)
        // a: 1000 + 0.6 * 10000; b: 5000 capped at the 4000 left
        assertEquals(7_000.0, p.holdings[inv[0]]!!.balance)
        assertEquals(4_000.0, p.holdings[inv[1]]!!.balance)
        // 20000 - 10000 = 10000, 5000 above the target to the buffer
        assertEquals(5_000.0, p.holdings[h.internalCash]!!.balance)
        assertEquals(5_000.0, p.holdings[h.bufferInvestment]!!.balance)
        // cash at or below the target: no shares, profit still recorded
        val (h2, inv2) = hh(50_000.0)
        val p2 = periods(h2, "2026.12").last()
        assertEquals(10_000.0, p2.profit)
        assertEquals(listOf(1_000.0, 0.0), inv2.map { p2.holdings[it]!!.balance })
        assertEquals(20_000.0, p2.holdings[h2.internalCash]!!.balance)
        // a monthly run records and distributes the year's profit, not December's
        val monthly = Income("monthly", amount = ValueProviders.constValue(1_000.0), periodicity = Periodicity.MONTHLY)
        // Twelve monthly payments of 1,000: the last period, 2026.12, reports the whole year's
        // 12,000 as profit.
        assertEquals(12_000.0, periods(household(listOf(monthly), cash = 0.0, target = 5_000.0), "2026.12", Periodicity.MONTHLY).last().profit)
    }
}
