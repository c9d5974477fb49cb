/*
 * Runs each core holding through a real engine projection for a one-person household reconciled at
 * 2025.12, then checks bookings and balances against figures worked by hand. The local project
 * builds the household with a constant zip and single status, an internal cash account at zero by
 * default and an empty buffer investment. It then collects the run's period flow into a list.
 * Index 0 is the period before the first projected one, so periods[1] is 2026, or January in a
 * monthly run. The flow and cashFrom helpers sum lifecycle bookings, picked by trigger compo on
 * one holding or by triggering holding on internal cash.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.ValueProviders
import io.torravex.engine.Booking
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Environment
import io.torravex.env.Timeseries
import io.torravex.holding.Holding
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Each core holding run through a real projection (reconciled 2025.12), flows checked by hand. */
class CoreHoldingsTest {

    /**
     * Rates in percent: bond 2, cash credit 1, cash debit 4, dividend 3, and a capital gain of 6
     * that a test can set negative to make a loss.
     */
    private fun env(capitalGainRate: Double = 6.0) = rates(bond = 2.0, cashCredit = 1.0, cashDebit = 4.0, dividend = 3.0, capitalGain = capitalGainRate)

    private val person = Person.build("p", SimDate.of(1980, 1), Gender.FEMALE)

    /**
     * The defaults give a yearly run to 2026.12: the starting period plus one projected year.
     */
    private fun project(
        holdings: List<Holding>,
        cash: BankAccount = BankAccount("#internalCash", reconBalance = 0.0),
        owner: Person = person,
        end: SimDate = SimDate.of(2026, 12),
        periodicity: Periodicity = Periodicity.YEARLY,
        environment: Environment = env(),
    ): List<ProjectionPeriod> {
        // The arguments are the zip and civil status series, the owner, no partner, the
        // reconciliation date, the holdings, the internal cash and the buffer.
        val household = Household.build(
            Timeseries.constValue("8001"), Timeseries.constValue(CivilStatus.SINGLE), owner, null, SimDate.of(2025, 12),
            holdings, cash, Investment("#buffer", reconBalance = 0.0, assetAllocation = AssetAllocation()))
        // The engine takes the tax service from the test stubs, and the run is fixed by household,
        // end, periodicity and environment.
        val run = ProjectionEngine.build(StandInChTaxService()).createRun(household, end, periodicity, environment)
        // The projection is a coroutine flow, and runBlocking collects it into a list before the
        // assertions run.
        return runBlocking { run.projection.toList() }
    }

    /** Sum of the bookings on [holding] triggered by compo [compo] in the period. */
    private fun ProjectionPeriod.flow(holding: Holding, compo: String) =
        bookings.filterIsInstance<Booking.Lifecycle>().filter { it.holding == holding && it.trigCompo == compo }.sumOf { it.amount }

    /** Sum of the bookings on internal cash triggered by [trig]. */
    private fun ProjectionPeriod.cashFrom(trig: Holding) =
        bookings.filterIsInstance<Booking.Lifecycle>().filter { it.holding.isInternalCash() && it.trigHolding == trig }.sumOf { it.amount }

    /**
     * Fails with a null-pointer error if the holding is not among the period's holdings.
     */
    private fun ProjectionPeriod.balance(holding: Holding) = holdings[holding]!!.balance

    /**
     * Finds the internal cash among the period's holdings by its flag, not by its tag.
     */
    private fun ProjectionPeriod.cash() = holdings.keys.first { it.isInternalCash() }

    @Test
    fun `bank account compounds credit and debit interest`() {
        val account = BankAccount("account", reconBalance = 10_000.0)
        val overdraft = BankAccount("overdraft", reconBalance = -10_000.0)
        val periods = project(listOf(account, overdraft), end = SimDate.of(2027, 12))
        assertEquals(10_100.0, periods[1].balance(account))        // 10,000 at 1 %
        assertEquals(10_201.0, periods[2].balance(account))        // 10,100 at 1 %
        assertEquals(-400.0, periods[1].flow(overdraft, "debitInterest"))   // -10,000 at 4 %
        // The debit interest compounds into the balance: -10,400 * 4 % = -416.
        assertEquals(-10_816.0, periods[2].balance(overdraft))     // -10,400 - 416
    }

    @Test
    fun `bank account switches from credit to debit interest with its sign`() {
        // 1,000 until June end, then 2,000 moved out: credit on 1,000 for Jan..Jun, debit on -1,000 for Jul..Dec
        val account = BankAccount("account", reconBalance = 1_000.0)
        val sink = Investment("sink", reconBalance = 0.0, assetAllocation = AssetAllocation())
        val out = Transfer("out", fromHolding = account, toHolding = sink, amount = ValueProviders.constValue(2_000.0),
            periodicity = Periodicity.ONCE, startDate = SimDate.of(2026, 6))
        val monthly = BankAccount("monthly", reconBalance = -1_000.0, interestPeriodicity = Periodicity.MONTHLY)
        // The transfer is one amount of 2,000 in 2026.06, which takes the account from 1,000 to
        // -1,000.
        val year = project(listOf(account, sink, out, monthly))[1]
        assertEquals(5.0, year.flow(account, "creditInterest"))    // 1,000 * 1 % * 6/12
        assertEquals(-20.0, year.flow(account, "debitInterest"))   // -1,000 * 4 % * 6/12
        // 1,000 + 5 - 20 - 2,000 = -1,015.
        assertEquals(-1_015.0, year.balance(account))
        // compounded monthly, each booking rounded: 1,000 * 4 % / 12 = 3.33 -> 3, and so on up to 1,033 -> 3.44 -> 3
        assertEquals(-36.0, year.flow(monthly, "debitInterest"))
    }

    @Test
    fun `income and expense pay into and out of internal cash`() {
        val income = Income("income", amount = ValueProviders.constValue(12_000.0))
        val expense = Expense("expense", amount = ValueProviders.constValue(500.0), periodicity = Periodicity.MONTHLY)
        val year = project(listOf(income, expense))[1]
        // Cash stays overdrawn at every month end from January to November, so the yearly 12,000
        // must be credited in December.
        assertEquals(12_000.0, year.flow(year.cash(), "income"))
        assertEquals(-6_000.0, year.flow(year.cash(), "expense"))
        // overdrawn from January: debit interest on -500, -1,000 .. -5,500 (Jan..Nov month ends) = -33,000 * 4 % / 12
        assertEquals(6_000.0 - 110.0, year.balance(year.cash()))
    }

    @Test
    fun `income ends at the owner's end of salary, expense at the owner's death`() {
        // Retirement in 2026.06 ends the salary income, and death in 2027.03 ends the living
        // expense.
        val owner = Person.build("o", SimDate.of(1962, 1), Gender.MALE, retirementDate = SimDate.of(2026, 6), deathDate = SimDate.of(2027, 3))
        val salary = Income("salary", owner = owner, amount = ValueProviders.constValue(1_000.0), periodicity = Periodicity.MONTHLY)
        val living = Expense("living", owner = owner, amount = ValueProviders.constValue(100.0), periodicity = Periodicity.MONTHLY)
        // no own end date: a female born 1962.03 retires at 64.5 years, in 2026.09
        val woman = Person.build("w", SimDate.of(1962, 3), Gender.FEMALE)
        val pension = Income("pension", owner = woman, amount = ValueProviders.constValue(1_000.0), periodicity = Periodicity.MONTHLY)
        // a dated expense: yearly, from 2026.04 to 2027.03, booked in full (no pro rata) in each period
        val dated = Expense("dated", amount = ValueProviders.constValue(6_000.0), startDate = SimDate.of(2026, 4), endDate = SimDate.of(2027, 3))
        val periods = project(listOf(salary, living, pension, dated), owner = owner, end = SimDate.of(2027, 12))
        // The owner retires in 2026.06, so salary is paid January to June: 6 * 1,000.
        assertEquals(6_000.0, periods[1].cashFrom(salary))           // Jan..Jun
        assertEquals(9_000.0, periods[1].cashFrom(pension))          // Jan..Sep
        // 12 * 100 for the whole of 2026.
        assertEquals(-1_200.0, periods[1].cashFrom(living))
        assertEquals(-6_000.0, periods[1].cashFrom(dated))
        assertEquals(0.0, periods[2].cashFrom(salary))
        // The expense is paid through the month of death.
        assertEquals(-300.0, periods[2].cashFrom(living))            // Jan..Mar 2027
        assertEquals(-6_000.0, periods[2].cashFrom(dated))           // booked at its end date, 2027.03
    }

    @Test
    fun `investment books contributions, yields, gains and fees`() {
        // The allocation parts are cash, bond and stock in percent, as the 10 %, 30 % and 60 % in
        // the yield checks below show.
        val investment = Investment("portfolio", reconBalance = 100_000.0, assetAllocation = AssetAllocation(10.0, 30.0, 60.0),
            contributionAmount = ValueProviders.constValue(1_200.0), withdrawalAmount = ValueProviders.constValue(500.0),
            managementFee = 1.0, performanceFee = 10.0)
        val periods = project(listOf(investment), end = SimDate.of(2027, 12))
        val y1 = periods[1]
        assertEquals(100.0, y1.flow(investment, "cashInterest"))     // 100,000 * 1 % * 10 %
        assertEquals(600.0, y1.flow(investment, "bondInterest"))     // 100,000 * 2 % * 30 %
        assertEquals(1_800.0, y1.flow(investment, "dividend"))       // 100,000 * 3 % * 60 %
        assertEquals(3_600.0, y1.holdings[investment]!!.gain)        // 100,000 * 6 % * 60 %
        // 10 % of a performance of 100 + 600 + 1,800 + 3,600 = 6,100.
        assertEquals(-610.0, y1.flow(investment, "performanceFee"))  // 10 % of 100 + 600 + 1,800 + 3,600
        assertEquals(-1_000.0, y1.flow(investment, "managementFee")) // 1 % of the average 100,000
        assertEquals(1_200.0, y1.flow(investment, "contribution"))
        assertEquals(-500.0, y1.flow(investment, "withdrawal"))
        // Contributions come out of internal cash and withdrawals go into it: -1,200 + 500.
        assertEquals(-700.0, y1.balance(y1.cash()))
        // 100,000 + 6,100 - 610 - 1,000 + 1,200 - 500 = 105,190.
        assertEquals(105_190.0, y1.balance(investment))
        // second year on 105,190: 105 + 631 + 1,893 + 3,787 = 6,416, fee 10 % of the last twelve months only
        assertEquals(-642.0, periods[2].flow(investment, "performanceFee"))
        // 1 % of 105,190 is 1,051.90, booked as 1,052.
        assertEquals(-1_052.0, periods[2].flow(investment, "managementFee"))
    }

    @Test
    fun `investment disburses yields and moves money at its own dates`() {
        val investment = Investment("portfolio", reconBalance = 100_000.0, assetAllocation = AssetAllocation(10.0, 30.0, 60.0),
            interestUtilisation = FundsUtilisation.DISBURSE, dividendUtilisation = FundsUtilisation.DISBURSE,
            contributionAmount = ValueProviders.constValue(100.0), contributionPeriodicity = Periodicity.MONTHLY,
            contributionStartDate = SimDate.of(2026, 3), contributionEndDate = SimDate.of(2026, 8),
            withdrawalAmount = ValueProviders.constValue(1_000.0), withdrawalPeriodicity = Periodicity.QUARTERLY,
            withdrawalStartDate = SimDate.of(2026, 5), withdrawalEndDate = SimDate.of(2027, 2))
        val periods = project(listOf(investment), end = SimDate.of(2027, 12))
        val y1 = periods[1]
        // Six monthly contributions of 100, March to August.
        assertEquals(600.0, y1.flow(investment, "contribution"))     // Mar..Aug
        assertEquals(-3_000.0, y1.flow(investment, "withdrawal"))    // Jun, Sep, Dec
        // The withdrawal end date 2027.02 is included.
        assertEquals(-1_000.0, periods[2].flow(investment, "withdrawal"))  // Feb 2027, the end date
        // previous month-end balances Jan..Dec sum to 1,194,900 (100,000 x3, 100,100..100,300, 99,400..99,600, 98,600 x3)
        assertEquals(100.0, y1.flow(y1.cash(), "cashInterest"))      // 1,194,900 * 1 % * 10 % / 12 = 99.6
        assertEquals(597.0, y1.flow(y1.cash(), "bondInterest"))      // 1,194,900 * 2 % * 30 % / 12 = 597.5
        assertEquals(1_792.0, y1.flow(y1.cash(), "dividend"))        // 1,194,900 * 3 % * 60 % / 12 = 1,792.4
        // A dividend set to disburse goes to internal cash and is not booked on the investment.
        assertEquals(0.0, y1.flow(investment, "dividend"))
        // Disbursed yields leave the balance, but the capital gain stays in it: 3,584.70 rounds to
        // 3,585.
        assertEquals(100_000.0 + 600 - 3_000 + 3_585, y1.balance(investment))  // gain 1,194,900 * 6 % * 60 % / 12
    }

    @Test
    fun `investment charges no performance fee on a loss`() {
        val investment = Investment("portfolio", reconBalance = 100_000.0, assetAllocation = AssetAllocation(stockPart = 100.0),
            managementFee = 1.2, performanceFee = 20.0)
        // dividend 3 % = 3,000, capital loss -6 % = -6,000: performance -3,000
        val year = project(listOf(investment), environment = env(capitalGainRate = -6.0))[1]
        // The performance of -3,000 is negative, so no fee is charged.
        assertEquals(0.0, year.flow(investment, "performanceFee"))
        assertEquals(-1_200.0, year.flow(investment, "managementFee"))
        assertEquals(-6_000.0, year.holdings[investment]!!.gain)
    }

    @Test
    fun `liability pays or compounds its interest, none at a zero rate`() {
        val mortgage = Liability("mortgage", reconBalance = -100_000.0, interestRate = 2.0)
        // Compounding adds the interest to the debt instead of paying it from cash: 50,000 * 2 % =
        // 1,000.
        val loan = Liability("loan", reconBalance = 50_000.0, interestRate = 2.0, interestUtilisation = FundsUtilisation.COMPOUND)
        val free = Liability("free", reconBalance = -10_000.0, interestRate = 0.0)
        val year = project(listOf(mortgage, loan, free))[1]
        assertEquals(-2_000.0, year.flow(year.cash(), "interest"))   // 100,000 * 2 %, paid from internal cash
        assertEquals(-100_000.0, year.balance(mortgage))
        assertEquals(-51_000.0, year.balance(loan))                  // reconciled as a debt, 1,000 added
        assertEquals(-10_000.0, year.balance(free))
        // At a zero rate the liability triggers no lifecycle booking at all.
        assertEquals(0, year.bookings.count { (it as? Booking.Lifecycle)?.trigHolding == free })
    }

    @Test
    fun `real estate pays maintenance and receives rent monthly`() {
        val home = RealEstate("home", reconBalance = 500_000.0, maintenanceRate = 1.2, rentalIncome = ValueProviders.constValue(24_000.0))
        // In a monthly run, months[1] is January 2026 and months[12] is December.
        val months = project(listOf(home), periodicity = Periodicity.MONTHLY)
        assertEquals(2_000.0, months[1].flow(months[1].cash(), "rentalIncome"))   // 24,000 / 12 in January
        // Maintenance is not paid monthly: the full year's amount is booked in December.
        assertEquals(0.0, months[1].flow(months[1].cash(), "maintenance"))
        assertEquals(-6_000.0, months[12].flow(months[12].cash(), "maintenance")) // 500,000 * 1.2 % in December
    }

    @Test
    fun `tangible asset pays insurance and maintenance, compounds or disburses its yield`() {
        val car = TangibleAsset("car", reconBalance = 10_000.0, insuranceRate = 1.2, maintenanceRate = 2.4, yieldRate = 6.0)
        // The boat pays out its yield, while the car keeps its yield in the balance.
        val boat = TangibleAsset("boat", reconBalance = 10_000.0, yieldRate = 6.0, yieldUtilisation = FundsUtilisation.DISBURSE)
        val year = project(listOf(car, boat))[1]
        assertEquals(-120.0, year.flow(year.cash(), "insurance"))    // 10,000 * 1.2 %
        assertEquals(-240.0, year.flow(year.cash(), "maintenance"))  // 10,000 * 2.4 %
        assertEquals(10_600.0, year.balance(car))                    // yield 6 % compounded
        assertEquals(10_000.0, year.balance(boat))
        // The boat's 6 % of 10,000 reaches internal cash under the interest compo.
        assertEquals(600.0, year.flow(year.cash(), "interest"))      // boat's yield paid out
    }

    @Test
    fun `transfer moves the amount each period until the owner's death`() {
        // Death in 2026.09 ends the transfer before its own end date of 2027.03.
        val owner = Person.build("o", SimDate.of(1970, 1), Gender.MALE, deathDate = SimDate.of(2026, 9))
        val from = Investment("from", reconBalance = 10_000.0, assetAllocation = AssetAllocation())
        val to = Investment("to", reconBalance = 0.0, assetAllocation = AssetAllocation())
        val transfer = Transfer("move", owner = owner, fromHolding = from, toHolding = to, amount = ValueProviders.constValue(1_000.0),
            periodicity = Periodicity.MONTHLY, startDate = SimDate.of(2026, 5), endDate = SimDate.of(2027, 3))
        val year = project(listOf(from, to, transfer), owner = owner)[1]
        // Five monthly transfers of 1,000, May to September.
        assertEquals(5_000.0, year.balance(to))                      // May..Sep
        assertEquals(5_000.0, year.balance(from))
    }

    /**
     * Each bad transfer throws IllegalArgumentException when the projection starts: one with no
     * source, one with no target, and one set to the LIFECYCLE phase.
     */
    @Test
    fun `transfer without both holdings or in a lifecycle phase is refused when the run starts`() {
        val to = Investment("to", reconBalance = 0.0, assetAllocation = AssetAllocation())
        assertThrows<IllegalArgumentException> {
            project(listOf(to, Transfer("noFrom", toHolding = to, amount = ValueProviders.constValue(1.0))))
        }
        val from = Investment("from", reconBalance = 0.0, assetAllocation = AssetAllocation())
        assertThrows<IllegalArgumentException> {
            project(listOf(from, Transfer("noTo", fromHolding = from, amount = ValueProviders.constValue(1.0))))
        }
        val a = Investment("a", reconBalance = 0.0, assetAllocation = AssetAllocation())
        val b = Investment("b", reconBalance = 0.0, assetAllocation = AssetAllocation())
        assertThrows<IllegalArgumentException> {
            project(listOf(a, b, Transfer("wrongPhase", fromHolding = a, toHolding = b, amount = ValueProviders.constValue(1.0),
                projectionPhase = io.torravex.holding.ProjectionPhase.LIFECYCLE)))
        }
    }
}
