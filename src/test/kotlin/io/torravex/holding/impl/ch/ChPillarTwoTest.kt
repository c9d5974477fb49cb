/*
 * Tests the Swiss pillar-two holdings through full projections, with amounts checked against
 * figures worked by hand. A salary feeds a projecting capital with savings credits and employee
 * debits, and the capital earns yearly interest. At its end date the capital pays a withdrawal to
 * internal cash and annuitizes the rest into a linked pension. A pre-calculated capital instead
 * climbs to given projected balances and pays out the same way. The helpers fix the coordination
 * offset, the salary cap and the two age brackets, so each test varies only balances, dates,
 * withdrawal, interest and costs.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.ValueProviders
import io.torravex.engine.SimAge
import io.torravex.engine.SimDate
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Timeserie
import io.torravex.env.Timeseries
import io.torravex.household.Person
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ChPillarTwoTest {

    /**
     * Born in 1980, anna is past 45 in every year projected here, so her savings always fall in
     * the 15 % credit and 7.5 % debit bracket.
     */
    private val anna = Person.build("anna", d(1980, 6), Gender.FEMALE)

    /**
     * The insured salary is the yearly salary, capped at 90,000, less 25,000. The rate maps are
     * keyed by the age from which a rate applies: 7 % and 3.5 % from 25, then 15 % and 7.5 % from
     * 45. Interest defaults to zero, so the balance only moves by savings unless a test passes a
     * rate.
     */
    private fun capital(tag: String, owner: Person, vested: Double, endDate: SimDate, withdrawal: Double = 0.0, interest: Double = 0.0, costs: Double = 0.0) =
        ChProjectingPillarTwoCapital(tag, owner, vestedBenefits = vested, vestedBenefitsDate = d(2025, 12),
            capitalWithdrawal = withdrawal, endDate = endDate, coordinationOffset = 25_000.0, upperSalaryLimit = 90_000.0,
            savingsCreditRatesByFromAge = mapOf(SimAge.of(25) to 7.0, SimAge.of(45) to 15.0),
            employeeSavingsDebitRatesByFromAge = mapOf(SimAge.of(25) to 3.5, SimAge.of(45) to 7.5),
            interestRate = Timeseries.constValue(interest), annualEmployeeCosts = costs)

    /**
     * The salary names the capital it pays into, and its end date of 2040.12 lies past every
     * projection here, so only the capital's own end date stops the savings.
     */
    private fun salary(tag: String, owner: Person, amount: Timeserie<Double>, capital: ChPillarTwoCapital) =
        ChSalary(tag, owner, endDate = d(2040, 12), amount = amount, periodicity = Periodicity.MONTHLY, pillarTwoCapital = capital)

    /**
     * The same rate is passed as both the mandatory and the extra-mandatory conversion rate,
     * because the last test shows that differing rates are refused.
     */
    private fun pension(tag: String, owner: Person, capital: ChProjectingPillarTwoCapital, rate: Double, endDate: SimDate? = null) =
        ChProjectingPillarTwoPension(tag, owner, endDate = endDate, mandatoryCapitalConversionRate = rate,
            extraMandatoryCapitalConversionRate = rate, pillarTwoCapital = capital)

    @Test
    fun `a projecting capital saves from its salary, earns interest, then is withdrawn and annuitized into a pension`() {
        // A withdrawal of 0.25 is read as a fraction of the balance, and the 1,200 of annual costs
        // comes to 100 a month.
        val cap = capital("cap", anna, 100_000.0, d(2027, 6), withdrawal = 0.25, interest = 2.0, costs = 1_200.0)
        // The salary ends in the same month as the capital, so no savings credit reaches a capital
        // that has already been paid out.
        val periods = project(anna, null, listOf(
            ChSalary("sal", anna, endDate = d(2027, 6), amount = Timeseries.constValue(10_000.0), periodicity = Periodicity.MONTHLY, pillarTwoCapital = cap),
            cap, pension("pen", anna, cap, 6.0)), d(2027, 12))
        val y2026 = d(2026, 1) to d(2026, 12)

        // anna is 46 in 2026: insured salary min(120,000, 90,000) - 25,000 = 65,000;
        // savings credit 15 % / 12 = 812.50 a month (booked 812), employee share 7.5 % / 12 = 406.25
        assertEquals(12 * 812.0, periods.booked("cap", "cap", ChProjectingPillarTwoCapital.TOTAL_SAVINGS_COMPO, y2026.first, y2026.second))
        // The employee share is a negative booking on internal cash that the capital triggers:
        // 406.25 is booked as 406.
        assertEquals(-12 * 406.0, periods.booked("#internalCash", "cap", "employeeSavings", y2026.first, y2026.second))
        // The annual costs of 1,200 are charged to internal cash at 100 a month, under their own
        // compo.
        assertEquals(-12 * 100.0, periods.booked("#internalCash", "cap", "employeePremiumAndFees", y2026.first, y2026.second))
        // yearly interest on the balance at the end of 2025 only: 2 % of 100,000
        assertEquals(2_000.0, periods.booked("cap", "cap", ChProjectingPillarTwoCapital.CAPITAL_INTEREST_COMPO, y2026.first, y2026.second))
        // 2027: 6 credits and half a year's interest on 111,744 (1,117.44): 117,733 at 2027.06
        // 2027.07: a quarter (29,433.25) to internal cash, the rest (88,299.75) annuitized
        assertEquals(29_433.0, periods.cash("cap", d(2027, 7), ChPillarTwoCapital.CAPITAL_WITHDRAWAL_COMPO))
        // The annuitized remainder leaves the capital as a negative booking, and 88,299.75 is
        // booked as 88,300.
        assertEquals(-88_300.0, periods.booked("cap", "cap", ChPillarTwoCapital.CAPITAL_ANNUITIZATION_COMPO))
        // The withdrawal and the annuitization together take the whole balance, so nothing stays
        // in the capital.
        assertEquals(0.0, periods.last().holdings.values.first { it.holding.tag == "cap" }.balance)
        // pension 88,299.75 * 6 % / 12 = 441.50 a month, from the month after the capital's end
        assertEquals(0.0, periods.cash("pen", d(2027, 6)))
        // 441.50 a month is booked as 441.
        assertEquals(441.0, periods.cash("pen", d(2027, 7)))
        // The pension runs from 2027.07 to the end of the projection in 2027.12, which is six
        // payments.
        assertEquals(6 * 441.0, periods.booked("#internalCash", "pen"))
    }

    @Test
    fun `savings follow the age bracket of the year and only the months the salary is paid`() {
        // born 1982: 44 in 2026 (7 % / 3.5 %), 45 in 2027 (15 % / 7.5 %); salary paid January to June,
        // so the year's salary is 60,000 and the insured salary 35,000
        val owner = Person.build("owner", d(1982, 3), Gender.MALE)
        // The end date of 2040.12 keeps the capital open through the whole projection, and
        // interest stays at zero.
        val cap = capital("cap", owner, 50_000.0, d(2040, 12), costs = 1_200.0)
        // Pays 10,000 in January to June and nothing from July to December.
        val paid = series { date -> if (date.month <= 6) 10_000.0 else 0.0 }
        val periods = project(owner, null, listOf(salary("sal", owner, paid, cap), cap), d(2027, 12))

        assertEquals(204.0, periods.booked("cap", "cap", "totalSavings", d(2026, 1), d(2026, 1)))   // 35,000 * 7 % / 12 = 204.17
        assertEquals(-102.0, periods.cash("cap", d(2026, 1), "employeeSavings"))                    // 35,000 * 3.5 % / 12 = 102.08
        // The monthly 100 of costs is charged in January, a month with salary.
        assertEquals(-100.0, periods.cash("cap", d(2026, 1), "employeePremiumAndFees"))
        // 437.50 is booked as 438, while 812.50 in the first test was booked as 812: halves go to
        // the even whole number.
        assertEquals(438.0, periods.booked("cap", "cap", "totalSavings", d(2027, 6), d(2027, 6)))   // 35,000 * 15 % / 12 = 437.50
        assertEquals(-219.0, periods.cash("cap", d(2027, 6), "employeeSavings"))                    // 218.75
        // nothing in the months without salary
        assertEquals(0.0, periods.booked("cap", "cap", "totalSavings", d(2026, 7), d(2026, 12)))
        // With no compo filter every booking counts, so the costs are not charged in months
        // without salary either.
        assertEquals(0.0, periods.booked("#internalCash", "cap", null, d(2027, 7), d(2027, 12)))
        // Without interest, the balance is the vested benefits plus twelve rounded savings
        // credits. The employee debits and costs are taken from internal cash and do not change it
        // further.
        assertEquals(50_000.0 + 6 * 204.0 + 6 * 438.0, periods.last().holdings.values.first { it.holding.tag == "cap" }.balance)
    }

    @Test
    fun `a withdrawal is a fraction up to 1, else an amount capped at the balance, and the pension stops at end or death`() {
        // ben dies in 2026.06, three months after the 2026.03 end of his capital.
        val ben = Person.build("ben", d(1961, 1), Gender.MALE, deathDate = d(2026, 6))
        // A withdrawal above 1 is read as an amount, here 50,000 of the 200,000.
        val amount = capital("amount", anna, 200_000.0, d(2026, 3), withdrawal = 50_000.0)
        val dies = capital("dies", ben, 200_000.0, d(2026, 3))
        // 300,000 is more than the balance, so the withdrawal is capped at the 200,000 held.
        val above = capital("above", anna, 200_000.0, d(2026, 3), withdrawal = 300_000.0)
        // A withdrawal of exactly 1.0 counts as a fraction, so the whole balance is paid out.
        val all = capital("all", anna, 200_000.0, d(2026, 3), withdrawal = 1.0)
        val periods = project(anna, ben, listOf(amount, dies, above, all,
            pension("amountPen", anna, amount, 5.0, endDate = d(2026, 9)), pension("diesPen", ben, dies, 5.0),
            pension("abovePen", anna, above, 5.0), pension("allPen", anna, all, 5.0)), d(2026, 12))

        assertEquals(50_000.0, periods.cash("amount", d(2026, 4)))
        assertEquals(200_000.0, periods.cash("above", d(2026, 4)))
        assertEquals(200_000.0, periods.cash("all", d(2026, 4)))
        // After a full withdrawal nothing is left to annuitize.
        assertEquals(0.0, periods.booked("all", "all", ChPillarTwoCapital.CAPITAL_ANNUITIZATION_COMPO))
        // 150,000 annuitized at 5 %: 625 a month, April to the pension's end date in September
        assertEquals(625.0, periods.cash("amountPen", d(2026, 4)))
        // April to September is six payments.
        assertEquals(6 * 625.0, periods.booked("#internalCash", "amountPen"))
        // 200,000 at 5 %: 833.33 a month, April to ben's death in June
        assertEquals(833.0, periods.cash("diesPen", d(2026, 6)))
        // April to June is three payments: the pension is paid through the month of death.
        assertEquals(3 * 833.0, periods.booked("#internalCash", "diesPen"))
        // With nothing annuitized, neither pension pays anything.
        assertEquals(0.0, periods.booked("#internalCash", "abovePen") + periods.booked("#internalCash", "allPen"))
    }

    @Test
    fun `a fractional withdrawal and the annuitization together take the whole balance`() {
        // half of 100,003 is 50,001.5: 50,002 withdrawn and the remaining 50,001 annuitized
        val periods = project(anna, null, listOf(capital("half", anna, 100_003.0, d(2026, 3), withdrawal = 0.5)), d(2026, 4))
        assertEquals(50_002.0, periods.cash("half", d(2026, 4)))
        // The annuitized part is the balance left after the rounded withdrawal: 100,003 - 50,002 =
        // 50,001.
        assertEquals(0.0, periods.last().holdings.values.first { it.holding.tag == "half" }.balance)
    }

    @Test
    fun `two salaries for one capital and differing conversion rates are refused`() {
        val cap = capital("cap", anna, 0.0, d(2040, 12))
        val one = Timeseries.constValue(5_000.0)
        // The check for two salaries on one capital runs inside the projection, not when the
        // salaries are built.
        assertThrows<IllegalArgumentException> {
            project(anna, null, listOf(salary("a", anna, one, cap), salary("b", anna, one, cap), cap), d(2026, 1))
        }
        assertThrows<IllegalArgumentException> {
            // A conversion rate of 6.8 against 5.0 is refused in the constructor, before any
            // projection.
            ChProjectingPillarTwoPension("pen", anna, mandatoryCapitalConversionRate = 6.8,
                extraMandatoryCapitalConversionRate = 5.0, pillarTwoCapital = cap)
        }
    }

    @Test
    fun `a pre-calculated capital closes the gap to each projected benefit, then pays out like a projecting one`() {
        // The balance climbs to each projected value in equal monthly capital contributions. The
        // 300 a month is the employee savings debit, and the 600 of premium and fees comes to 50 a
        // month.
        val cap = ChPreCalculatedPillarTwoCapital("cap", anna, vestedBenefits = 100_000.0, vestedBenefitsDate = d(2025, 12),
            projectedEmployeeSavingsDebits = ValueProviders.constValue(300.0), annualEmployeePremiumAndFees = 600.0,
            endDate = d(2027, 1), capitalWithdrawal = 50_000.0,
            projectedVestedBenefits = mapOf(d(2026, 6) to 106_000.0, d(2026, 12) to 109_000.0))
        val pen = ChPreCalculatedPillarTwoPension("pen", anna, startDate = d(2027, 2), annualRetirementPension = 24_000.0, capitalWithdrawal = 0.25)
        val periods = project(anna, null, listOf(cap, pen), d(2027, 3))

        // 6,000 over the six months to 2026.06, then 3,000 over the six to 2026.12; none after the last projection
        assertEquals(1_000.0, periods.booked("cap", "cap", "capitalContribution", d(2026, 6), d(2026, 6)))
        // (109,000 - 106,000) / 6 = 500 a month from July to December.
        assertEquals(500.0, periods.booked("cap", "cap", "capitalContribution", d(2026, 7), d(2026, 7)))
        // Past the last projected date, 2026.12, no contribution is booked.
        assertEquals(0.0, periods.booked("cap", "cap", "capitalContribution", d(2027, 1), d(2027, 1)))
        assertEquals(-300.0, periods.cash("cap", d(2026, 1), "employeeSavings"))
        assertEquals(-50.0, periods.cash("cap", d(2026, 1), "employeePremiumAndFees"))
        // 2027.02: 50,000 of 109,000 withdrawn, 59,000 annuitized
        assertEquals(50_000.0, periods.cash("cap", d(2027, 2), ChPillarTwoCapital.CAPITAL_WITHDRAWAL_COMPO))
        // 109,000 - 50,000 = 59,000 leaves the capital as a negative booking.
        assertEquals(-59_000.0, periods.booked("cap", "cap", ChPillarTwoCapital.CAPITAL_ANNUITIZATION_COMPO))
        // (1 - 0.25) * 24,000 / 12 = 1,500 a month from its start date
        assertEquals(0.0, periods.cash("pen", d(2027, 1)))
        // The pension starts at its own start date, 2027.02, and is not tied to the capital's end.
        assertEquals(1_500.0, periods.cash("pen", d(2027, 2)))
    }
}
