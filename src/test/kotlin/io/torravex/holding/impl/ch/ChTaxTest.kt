/*
 * Tests the year-end tax holding. In each full year it gathers the year's bookings into a tax info
 * record, asks the tax service and books income, wealth and capital tax on internal cash. The
 * record holds the year, a numeric zip and the civil status read at year end, one info per partner
 * and household totals. The tests check how bookings are sorted by tax code into these fields,
 * that 3a and pillar-two balances stay out of net wealth, and that the partial year after a March
 * reconciliation is not taxed.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.ValueProviders.constValue
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.enums.Religion
import io.torravex.env.Timeseries
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.Expense
import io.torravex.holding.impl.core.Income
import io.torravex.holding.impl.core.Investment
import io.torravex.holding.impl.core.Liability
import io.torravex.holding.impl.core.RealEstate
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.spi.ChTaxHouseholdInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChTaxTest {

    @Test
    fun `at each year end the tax service is asked and income and wealth tax are booked`() {
        val anna = Person.build("anna", d(1980, 6), Gender.FEMALE)
        // Only a salary carrying the SalaryPrimary code counts as primary income. The yearly
        // periodicity makes the last period the 2026 year end.
        val periods = project(anna, null, listOf(
            ChSalary("sal", anna, ChTax.SalaryPrimary, endDate = d(2040, 12), amount = Timeseries.constValue(10_000.0), periodicity = Periodicity.MONTHLY),
            ChTax("tax")), d(2026, 12), periodicity = Periodicity.YEARLY)

        // The tax info is set only on periods where tax was worked out, hence the non-null
        // assertion.
        val info = periods.last().taxInfo!!
        assertEquals(2026, info.year)
        // The zip is kept as a string series on the household and reported as a number.
        assertEquals(8001, info.zip)
        // With no partner the status read is SINGLE.
        assertEquals(CivilStatus.SINGLE, info.civilStatus)
        assertEquals(46, info.partner1Info.age)
        // net salary 12 * (10,000 - 760) = 110,880; wealth is the cash before taxes: 10,000 + 110,880
        assertEquals(110_880.0, info.partner1Info.primaryNetIncome)
        // The wealth is taken before the year's tax is booked, so the tax does not reduce its own
        // base.
        assertEquals(120_880.0, info.householdInfo.netWealth)
        // stand-in tariff: canton 35,000 * 4 % + 50,000 * 7 % + 10,880 * 9 % = 5,879.20, times 2.15
        // (canton + commune) = 12,640.28, plus federal 50,000 * 1 % + 30,880 * 4 % = 1,735.20
        assertEquals(-14_375.0, periods.booked("#internalCash", "tax", "incomeTax"))
        // (120,880 - 100,000) * 0.2 % * 2.15 = 89.78
        assertEquals(-90.0, periods.booked("#internalCash", "tax", "wealthTax"))
    }

    @Test
    fun `a year's bookings are gathered by kind and net wealth leaves out pension savings`() {
        // b is given no confession and is reported as OTHER.
        val a = Person.build("a", d(1970, 1), Gender.MALE, Religion.REFORMED)
        val b = Person.build("b", d(1972, 1), Gender.FEMALE)
        // Bookings are sorted by tax code. A salary with SalaryPrimary and a pension go to primary
        // income, an uncoded income goes to secondary income and an AlimonyIncome booking goes to
        // other income. Coded rent, alimony paid and 3a contributions fill their own fields.
        val periods = project(a, b, listOf(
            Income("inc", b, ChTax.SalaryPrimary, constValue(50_000.0)),
            ChPreCalculatedPillarTwoPension("pen", b, startDate = d(2026, 1), annualRetirementPension = 12_000.0),
            Income("side", a, amount = constValue(8_000.0)),
            Income("alimony", a, ChTax.AlimonyIncome, constValue(6_000.0)),
            Expense("rent", taxCode = ChTax.ExpenseRent, amount = constValue(12_000.0)),
            Expense("alimonyPaid", taxCode = ChTax.AlimonyExpense, amount = constValue(3_000.0)),
            RealEstate("home", reconBalance = 500_000.0, maintenanceRate = 1.0, rentalIncome = constValue(24_000.0)),
            Liability("mortgage", reconBalance = -200_000.0, interestRate = 2.0),
            Investment("bonds", reconBalance = 100_000.0, assetAllocation = AssetAllocation(bondPart = 100.0)),
            Investment("3a", a, ChTax.Investment3a, reconBalance = 50_000.0, assetAllocation = AssetAllocation(), contributionAmount = constValue(7_000.0)),
            ChProjectingPillarTwoCapital("p2", a, vestedBenefits = 80_000.0, vestedBenefitsDate = d(2025, 12), endDate = d(2040, 12),
                coordinationOffset = 0.0, upperSalaryLimit = 0.0, savingsCreditRatesByFromAge = emptyMap(),
                employeeSavingsDebitRatesByFromAge = emptyMap(), interestRate = Timeseries.constValue(0.0)),
            ChTax("tax", HouseholdExpenses(insurance = 2_000.0, other = 400.0),
                PersonalExpenses(primaryOccupationMealCosts = 1_000.0, secondaryOccupationExpenses = 500.0)),
        ), d(2026, 12), periodicity = Periodicity.YEARLY, environment = rates(bond = 1.0), buffer = 20_000.0)

        // Alimony paid joins the 400 of other household expenses as otherDeductions (3,400). The
        // bond yield, 1 % of 100,000, is investment income. The mortgage interest is 2 % of
        // 200,000, and maintenance is 1 % of 500,000.
        val info = periods.last().taxInfo!!
        // cash before taxes: 10,000 + 50,000 + 12,000 pension + 8,000 + 6,000 - 12,000 - 3,000 - 5,000
        // maintenance + 24,000 rent - 4,000 interest - 7,000 into 3a = 79,000; plus home, mortgage and
        // bonds with their 1,000 interest and the buffer: 79,000 + 500,000 - 200,000 + 101,000 + 20,000;
        // 3a and pillar two left out
        assertEquals(ChTaxHouseholdInfo(otherIncome = 6_000.0, insurance = 2_000.0, otherDeductions = 3_400.0, rent = 12_000.0,
            investmentIncome = 1_000.0, rentalIncome = 24_000.0, debtInterestExpenses = 4_000.0, realEstateMaintenance = 5_000.0,
            pillar3aContributions = 7_000.0, netWealth = 500_000.0), info.householdInfo)
        assertEquals(CivilStatus.MARRIED, info.civilStatus)
        val p1 = info.partner1Info
        val p2 = info.partner2Info!!
        // Ages are counted at the 2026 year end: 2026 - 1970 and 2026 - 1972.
        assertEquals(listOf(56, 54), listOf(p1.age, p2.age))
        assertEquals(listOf(Religion.REFORMED, Religion.OTHER), listOf(p1.confession, p2.confession))
        // a has only a secondary income: the primary occupation costs are not passed on
        assertEquals(listOf(0.0, 8_000.0, 0.0, 500.0), listOf(p1.primaryNetIncome, p1.secondaryNetIncome, p1.primaryOccupationMealCosts, p1.secondaryOccupationExpenses))
        // The uncoded pillar-two pension is counted with b's salary as primary income.
        assertEquals(50_000.0 + 12_000.0, p2.primaryNetIncome)   // salary and pension
        // income 101,000 - deductions 21,900 = 79,100, split in two: canton (39,550 - 15,000) * 4 % * 2
        // = 1,964 times 2.21 (canton, commune, half the church 0.12) = 4,340.44, federal 95.5 * 2 = 191
        assertEquals(-4_531.0, periods.booked("#internalCash", "tax", "incomeTax"))
        // (500,000 - 200,000) * 0.2 % * 2.21 = 1,326
        assertEquals(-1_326.0, periods.booked("#internalCash", "tax", "wealthTax"))
    }

    @Test
    fun `taxes start with the first full year, read zip and civil status at year end and tax a capital withdrawal`() {
        val anna = Person.build("anna", d(1962, 1), Gender.FEMALE)
        // The balance is vested at the March reconciliation and fully withdrawn when the capital
        // ends in 2027.03.
        val cap = ChProjectingPillarTwoCapital("p2", anna, vestedBenefits = 100_000.0, vestedBenefitsDate = d(2026, 3),
            capitalWithdrawal = 1.0, endDate = d(2027, 3), coordinationOffset = 0.0, upperSalaryLimit = 0.0,
            savingsCreditRatesByFromAge = emptyMap(), employeeSavingsDebitRatesByFromAge = emptyMap(), interestRate = Timeseries.constValue(0.0))
        // The zip changes with 2027 and the civil status in 2027.07, so only the values at year
        // end show in the 2027 tax info.
        val periods = project(anna, null, listOf(cap, ChTax("tax")), d(2027, 12), reconDate = d(2026, 3),
            zip = series { if (it.year < 2027) "8001" else "3000" },
            civilStatus = series { if (it < d(2027, 7)) CivilStatus.SINGLE else CivilStatus.MARRIED })

        // Reconciled in March, 2026 is not a full year, so it has no tax info and no tax booking.
        assertNull(periods.first { it.date == d(2026, 12) }.taxInfo)
        assertEquals(0.0, periods.booked("#internalCash", "tax", null, d(2026, 1), d(2026, 12)))
        val info = periods.last().taxInfo!!
        assertEquals(3000, info.zip)
        assertEquals(CivilStatus.MARRIED, info.civilStatus)
        // The withdrawn capital is reported to the tax service as the person's pension payment.
        assertEquals(100_000.0, info.partner1Info.pensionPayment)
        // capital 100,000 * 2 % * 2.15 + 100,000 * 0.5 % federal = 4,800; no income, and wealth
        // 110,000 under the couple allowance of 200,000: no income or wealth tax booked
        assertEquals(-4_800.0, periods.booked("#internalCash", "tax", "capitalTax"))
        // The total equals the capital tax, so no income or wealth tax was booked.
        assertEquals(-4_800.0, periods.booked("#internalCash", "tax"))
    }
}
