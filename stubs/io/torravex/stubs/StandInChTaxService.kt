// Stand-in for the outside Swiss tax-calculation service that a caller of the library hands in
// (spi.ChTaxService). It is compiled for the tests and the README example only, not into the
// library jar. Its tariffs are its own and simplified: they compute taxes from the inputs, but
// they are no canton's real tariffs.
package io.torravex.stubs

import io.torravex.enums.CivilStatus
import io.torravex.enums.Religion
import io.torravex.spi.ChTaxChild
import io.torravex.spi.ChTaxHouseholdInfo
import io.torravex.spi.ChTaxPersonalInfo
import io.torravex.spi.ChTaxResult
import io.torravex.spi.ChTaxResult.TaxResults.TaxResultDetails
import io.torravex.spi.ChTaxService
import io.torravex.spi.ChTaxTaxableAmounts
import kotlin.math.max

class StandInChTaxService : ChTaxService {

    override fun getDetailedTaxes(
        taxYear: Int,
        zip: Int,
        civilStatus: CivilStatus,
        householdInfo: ChTaxHouseholdInfo,
        partner1Info: ChTaxPersonalInfo,
        partner2Info: ChTaxPersonalInfo?,
        children: List<ChTaxChild>
    ): ChTaxResult {
        val persons = listOfNotNull(partner1Info, partner2Info)
        val occupationCosts = persons.sumOf {
            it.primaryOccupationMealCosts + it.primaryOccupationTravelCosts +
                    it.primaryOccupationOtherExpenses + it.secondaryOccupationExpenses
        }
        val income = persons.sumOf { it.primaryNetIncome + it.secondaryNetIncome } +
                householdInfo.otherIncome + householdInfo.investmentIncome + householdInfo.rentalIncome
        val deductions = occupationCosts + householdInfo.insurance + householdInfo.childCareCosts +
                householdInfo.otherDeductions + householdInfo.debtInterestExpenses +
                householdInfo.realEstateMaintenance + householdInfo.pillar3aContributions
        val taxableIncome = max(income - deductions, 0.0)
        val taxableWealth = max(householdInfo.netWealth - wealthAllowance(civilStatus), 0.0)
        val taxableCapital = persons.sumOf { it.pensionPayment }
        val amounts = ChTaxTaxableAmounts(taxableIncome, taxableIncome, taxableWealth, taxableCapital)
        return compute(zip, civilStatus, persons.map { it.confession }, amounts).copy(
            taxableIncomeAssembly = ChTaxResult.ChTaxTaxableIncomeAssembly(
                primaryNetIncomeP1 = partner1Info.primaryNetIncome,
                secondaryNetIncomeP1 = partner1Info.secondaryNetIncome,
                primaryNetIncomeP2 = partner2Info?.primaryNetIncome ?: 0.0,
                secondaryNetIncomeP2 = partner2Info?.secondaryNetIncome ?: 0.0,
                investmentIncome = householdInfo.investmentIncome,
                otherIncome = householdInfo.otherIncome + householdInfo.rentalIncome,
                taxableIncomeCanton = taxableIncome,
                taxableIncomeFederal = taxableIncome
            ),
            taxableWealthAssembly = ChTaxResult.ChTaxTaxableWealthAssembly(householdInfo.netWealth, taxableWealth),
            taxableCapitalAssembly = ChTaxResult.ChTaxTaxableCapitalAssembly(taxableCapital)
        )
    }

    override fun getSimpleTaxes(
        taxYear: Int,
        zip: Int,
        civilStatus: CivilStatus,
        confession1: Religion,
        confession2: Religion?,
        taxableAmounts: ChTaxTaxableAmounts,
        children: List<ChTaxChild>
    ): ChTaxResult = compute(zip, civilStatus, listOfNotNull(confession1, confession2), taxableAmounts)

    private fun compute(zip: Int, civilStatus: CivilStatus, confessions: List<Religion>, amounts: ChTaxTaxableAmounts): ChTaxResult {
        // Couples are taxed at the rate of half their income (splitting).
        val divisor = if (isCouple(civilStatus)) 2.0 else 1.0
        val simpleIncomeTax = divisor * progressive(amounts.taxableIncomeCanton / divisor, CANTON_BRACKETS)
        val federalIncomeTax = divisor * progressive(amounts.taxableIncomeFederal / divisor, FEDERAL_BRACKETS)
        val simpleWealthTax = amounts.taxableWealth * WEALTH_RATE
        val simpleCapitalTax = amounts.taxableCapital * CAPITAL_RATE
        // The church part is paid for the share of persons whose confession pays one.
        val churchShare = if (confessions.isEmpty()) 0.0
        else confessions.count { it != Religion.OTHER }.toDouble() / confessions.size
        fun part(multiplier: Double) = TaxResultDetails(
            simpleIncomeTax * multiplier, simpleWealthTax * multiplier, simpleCapitalTax * multiplier)
        return ChTaxResult(
            inputs = ChTaxResult.TaxInputs(zip = zip),
            results = ChTaxResult.TaxResults(
                cantonalTax = part(CANTON_MULTIPLIER),
                communalTax = part(COMMUNE_MULTIPLIER),
                churchTax = part(CHURCH_MULTIPLIER * churchShare),
                federalTax = TaxResultDetails(federalIncomeTax, null, amounts.taxableCapital * FEDERAL_CAPITAL_RATE)
            )
        )
    }

    private fun isCouple(civilStatus: CivilStatus) =
        civilStatus == CivilStatus.MARRIED || civilStatus == CivilStatus.CIVIL_PARTNERSHIP

    private fun wealthAllowance(civilStatus: CivilStatus) = if (isCouple(civilStatus)) 200_000.0 else 100_000.0

    /** Sums each bracket's rate on the part of the amount above the bracket's lower bound. */
    private fun progressive(amount: Double, brackets: List<Pair<Double, Double>>): Double =
        brackets.withIndex().sumOf { (i, bracket) ->
            val upper = brackets.getOrNull(i + 1)?.first ?: Double.MAX_VALUE
            max(minOf(amount, upper) - bracket.first, 0.0) * bracket.second
        }

    companion object {
        private val CANTON_BRACKETS = listOf(0.0 to 0.0, 15_000.0 to 0.04, 50_000.0 to 0.07, 100_000.0 to 0.09)
        private val FEDERAL_BRACKETS = listOf(0.0 to 0.0, 30_000.0 to 0.01, 80_000.0 to 0.04, 150_000.0 to 0.11)
        private const val WEALTH_RATE = 0.002
        private const val CAPITAL_RATE = 0.02
        private const val FEDERAL_CAPITAL_RATE = 0.005
        private const val CANTON_MULTIPLIER = 1.0
        private const val COMMUNE_MULTIPLIER = 1.15
        private const val CHURCH_MULTIPLIER = 0.12
    }
}
