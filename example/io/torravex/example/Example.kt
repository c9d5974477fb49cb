package io.torravex.example

import io.torravex.compo.ValueProviders
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimAge
import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.enums.Religion
import io.torravex.env.Environment
import io.torravex.env.Timeseries
import io.torravex.holding.impl.ch.ChPillarOne
import io.torravex.holding.impl.ch.ChProjectingPillarTwoCapital
import io.torravex.holding.impl.ch.ChProjectingPillarTwoPension
import io.torravex.holding.impl.ch.ChSalary
import io.torravex.holding.impl.ch.ChTax
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Expense
import io.torravex.holding.impl.core.Investment
import io.torravex.holding.impl.core.Liability
import io.torravex.holding.impl.core.RealEstate
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.reporting.report.impl.ProjectionReportImpl
import io.torravex.reporting.utils.XlsxUtils
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** Projects a couple's finances yearly until 2040 and writes the report workbook. */
fun main(args: Array<String>) {
    // The first command-line argument, when given, is the output path; otherwise the workbook goes
    // to a relative path under target.
    val outputPath = args.firstOrNull() ?: "target/projection.xlsx"

    // Anna gets no explicit retirementDate, so her getActualRetirementDate is whatever Person
    // derives without one; ben's is set to September 2037.
    val anna = Person.build("anna", SimDate.of(1975, 3), Gender.FEMALE, Religion.REFORMED)
    val ben = Person.build("ben", SimDate.of(1973, 9), Gender.MALE, Religion.OTHER, retirementDate = SimDate.of(2037, 9))

    // The pension capital is built before the holdings list because three holdings use the same
    // object: it is listed itself, anna's salary names it as pillarTwoCapital, and annaPension
    // converts it. Its endDate is anna's actual retirement date, the same date that ends her
    // salary.
    val pensionFund = ChProjectingPillarTwoCapital(
        tag = "annaPensionFund", owner = anna,
        vestedBenefits = 250_000.0, vestedBenefitsDate = SimDate.of(2025, 12),
        capitalWithdrawal = 0.5, endDate = anna.getActualRetirementDate(),
        coordinationOffset = 26_460.0, upperSalaryLimit = 90_720.0,
        savingsCreditRatesByFromAge = mapOf(SimAge.of(25) to 7.0, SimAge.of(35) to 10.0, SimAge.of(45) to 15.0, SimAge.of(55) to 18.0),
        employeeSavingsDebitRatesByFromAge = mapOf(SimAge.of(25) to 3.5, SimAge.of(35) to 5.0, SimAge.of(45) to 7.5, SimAge.of(55) to 9.0),
        interestRate = Timeseries.constValue(1.25)
    )
    // Ben's salary passes isGross = false, so, as ChHoldingsTest shows for net salaries, it books
    // no social deductions; anna's keeps the default and is gross. The mortgage is reconciled
    // negative, so a period's balance() nets it against the home and the other holdings.
    val holdings = listOf(
        ChSalary("annaSalary", anna, ChTax.SalaryPrimary, endDate = anna.getActualRetirementDate(),
            amount = Timeseries.constValue(8_500.0), periodicity = Periodicity.MONTHLY, pillarTwoCapital = pensionFund),
        ChSalary("benSalary", ben, ChTax.SalaryPrimary, endDate = ben.getActualRetirementDate(),
            amount = Timeseries.constValue(6_000.0), periodicity = Periodicity.MONTHLY, isGross = false),
        pensionFund,
        ChProjectingPillarTwoPension("annaPension", anna, mandatoryCapitalConversionRate = 6.0,
            extraMandatoryCapitalConversionRate = 6.0, pillarTwoCapital = pensionFund),
        ChPillarOne("annaPillarOne", anna, annualPension44 = 28_000.0, missingContributionYears = 0),
        ChPillarOne("benPillarOne", ben, annualPension44 = 26_000.0, missingContributionYears = 2),
        Investment("portfolio", reconBalance = 120_000.0, assetAllocation = AssetAllocation(10.0, 30.0, 60.0),
            contributionAmount = ValueProviders.constValue(6_000.0), managementFee = 0.5),
        Liability("mortgage", reconBalance = -400_000.0, interestRate = 1.6),
        RealEstate("home", reconBalance = 800_000.0, maintenanceRate = 0.8),
        Expense("living", amount = ValueProviders.constValue(60_000.0)),
        ChTax("taxes")
    )
    // targetCashBalance 30,000 makes each year end move internal cash above it into the buffer
    // investment and draw from the buffer when below, as ProjectionRunTest checks.
    val household = Household.build(
        zip = Timeseries.constValue("8001"),
        civilStatus = Timeseries.constValue(CivilStatus.MARRIED),
        partner1 = anna, partner2 = ben,
        reconDate = SimDate.of(2025, 12),
        holdings = holdings,
        internalCash = BankAccount("#internalCash", reconBalance = 40_000.0),
        bufferInvestment = Investment("#bufferInvestment", reconBalance = 50_000.0, assetAllocation = AssetAllocation(20.0, 80.0, 0.0)),
        targetCashBalance = 30_000.0
    )
    // Each rate is a percent per year and constant for the whole run; the CompoTest figures use
    // the rates the same way.
    val environment = object : Environment {
        override val bondInterestRate = Timeseries.constValue(1.5)
        override val cashCreditInterestRate = Timeseries.constValue(0.5)
        override val cashDebitInterestRate = Timeseries.constValue(4.0)
        override val stockDividendRate = Timeseries.constValue(2.5)
        override val stockCapitalGainRate = Timeseries.constValue(4.0)
    }

    // A YEARLY run emits the reconciliation period and then one period per December, so this run
    // yields 2025.12 through 2040.12, sixteen periods.
    val run = ProjectionEngine.build(StandInChTaxService())
        .createRun(household, SimDate.of(2040, 12), Periodicity.YEARLY, environment)
    // toList suspends until the flow completes, so runBlocking holds the main thread for the whole
    // projection.
    val periods: List<ProjectionPeriod> = runBlocking { run.projection.toList() }
    for (period in periods) {
        // taxInfo is null on periods without a tax year, such as the reconciliation period, so
        // those lines print an income tax of 0.
        val incomeTax = period.taxInfo?.taxResult?.results?.totalIncomeTax ?: 0.0
        // The ,14.0f and similar formats print whole units with grouping separators, padded to
        // fixed widths so the columns line up.
        println("%s  balance %,14.0f  turnover %,12.0f  income tax %,10.0f".format(
            period.date, period.balance(), period.turnover(), incomeTax))
    }

    // The report is given the already collected list, not the run.
    val workbook = ProjectionReportImpl("example", household, periods).createWorkbook()
    XlsxUtils.writeWorkbookToFile(workbook, outputPath)
    println("workbook written to $outputPath")
}
