package io.torravex.household

import io.torravex.compo.ValueProviders
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.enums.Religion
import io.torravex.env.Timeseries
import io.torravex.holding.impl.ch.ChTax
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Income
import io.torravex.holding.impl.core.Investment
import io.torravex.rates
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HouseholdFactoryTest {

    @Test
    fun `a household built through the factories runs a projection with taxes`() {
        val person = Person.build("eva", SimDate.of(1980, 5), Gender.FEMALE, Religion.REFORMED)
        val household = Household.build(
            zip = Timeseries.constValue("3000"),
            civilStatus = Timeseries.constValue(CivilStatus.SINGLE),
            partner1 = person,
            reconDate = SimDate.of(2025, 12),
            holdings = listOf(
                Income("wage", person, ChTax.SalaryPrimary, ValueProviders.constValue(90_000.0)),
                ChTax("tax")
            ),
            internalCash = BankAccount("#internalCash", reconBalance = 10_000.0),
            bufferInvestment = Investment("#bufferInvestment", reconBalance = 0.0, assetAllocation = AssetAllocation())
        )
        val environment = rates()

        val run = ProjectionEngine.build(StandInChTaxService())
            .createRun(household, SimDate.of(2027, 12), Periodicity.YEARLY, environment)
        val periods = runBlocking { run.projection.toList() }

        // The reconciliation date itself is the first period, so two projected years give three
        // periods.
        assertEquals(listOf("2025.12", "2026.12", "2027.12"), periods.map { it.date.toString() })
        // The `!!` makes the test fail at once if the first projected year carries no tax info or
        // no results.
        val taxInfo = periods[1].taxInfo!!
        val incomeTax = taxInfo.taxResult.results!!.totalIncomeTax
        assertTrue(incomeTax > 0.0)
        // The year's wage comes in and the taxes the service computed go out of internal cash
        // (in the second year also a wealth tax, the cash being above the allowance).
        assertEquals(10_000.0 + 90_000.0 - Math.rint(incomeTax), periods[1].balance(), 1.0)
        val secondYear = periods[2].taxInfo!!.taxResult.results!!
        assertTrue(secondYear.totalWealthTax > 0.0)
        // The third balance is the second plus one more wage minus the year's total tax, income
        // and wealth together; the tolerance of 2.0 is wider than the 1.0 used for the single
        // income tax above.
        assertEquals(periods[1].balance() + 90_000.0 - secondYear.totalTax, periods[2].balance(), 2.0)
    }
}
