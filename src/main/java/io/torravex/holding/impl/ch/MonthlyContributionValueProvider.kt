/*
 * Computes one month's contribution from a salary: the year's salary is capped, reduced by an
 * offset and multiplied by an age-bracket rate in percent, then spread over the salary's non-zero
 * months.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.engine.SimAge
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.household.Person
import kotlin.math.max
import kotlin.math.min

internal class MonthlyContributionValueProvider(
    val salary: ChSalary,
    val owner: Person,
    val ageRateMap: Map<SimAge, Double>,
    val upperSalaryLimit: Double,
    val coordinationOffset: Double
) : ValueProvider<Double> {
    override fun getValue(compo: FinancialCompo, date: SimDate): Double {
        val year = date.year
        val monthsPerYear = salary.getNonZeroMonthsForYear(year).toDouble()
        // If the year had zero months, the final division would divide by zero.
        val isNullOrZero = monthsPerYear == 0.0 || salary.amount.getValue(date) == 0.0
        return if (isNullOrZero) {
            0.0
        } else {
            val burdenedSalary = salary.getAmountForYear(year)
            val age = SimAge.of(max(year - owner.birthDate.year, 0))
            // rate of the highest age bracket not above the owner's age
            val creditRate = ageRateMap.filterKeys { it <= age }.maxByOrNull { it.key }?.value ?: 0.0
            // E.g. salary 100000, limit 90000, offset 30000: (90000 - 30000) / 12 = 5000; salaries
            // under the offset give 0.
            val monthlySavingsBase = max(min(burdenedSalary, upperSalaryLimit) - coordinationOffset, 0.0) / 12
            val yearlyPayout = monthlySavingsBase * monthsPerYear * creditRate / 100

            // Shares the yearly amount by this month's non-zero months, so a year's months sum to
            // yearlyPayout.
            yearlyPayout * salary.getNonZeroMonthsForPeriod(date, Periodicity.MONTHLY).toDouble() / monthsPerYear
        }
    }

    override fun toString(): String {
        return "MonthlyContribution(${salary.tag}, ${owner.tag}, $ageRateMap, $upperSalaryLimit, $coordinationOffset)"
    }
}
