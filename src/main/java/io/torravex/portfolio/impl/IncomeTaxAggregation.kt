/*
 * Holds income-tax figures as mutable Double totals that all start at 0.0, with primary and
 * secondary salaries for p1 and p2 plus shared hh amounts.
 */
package io.torravex.portfolio.impl

/**
 * The var fields let callers add amounts into one instance in place.
 */
data class IncomeTaxAggregation(
    var p1PrimarySalary: Double = 0.0,
    var p1SecondarySalary: Double = 0.0,

    var p2PrimarySalary: Double = 0.0,
    var p2SecondarySalary: Double = 0.0,

    var hhInvestmentIncome: Double = 0.0,
    var hhInvestmentIncomeParticipations: Double = 0.0,

    var hhRentalIncome: Double = 0.0,
    var hhDebtInterest: Double = 0.0,
    var hhBuildingMaintenanceCosts: Double = 0.0,

    var hhPillar3aContributions: Double = 0.0
)
