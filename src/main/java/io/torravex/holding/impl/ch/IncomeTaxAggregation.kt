/*
 * Holds income and deduction amounts as mutable Double fields grouped by the p1, p2 and hh
 * prefixes; each starts at 0.0, so callers set only the amounts that apply.
 */
package io.torravex.holding.impl.ch

/**
 * Data-class equality and copy() cover all listed fields.
 */
data class IncomeTaxAggregation(
    var p1PrimarySalary: Double = 0.0,
    var p1SecondarySalary: Double = 0.0,
    var p1PensionIncome: Double = 0.0,
    var p1PensionPayment: Double = 0.0,

    var p2PrimarySalary: Double = 0.0,
    var p2SecondarySalary: Double = 0.0,
    var p2PensionIncome: Double = 0.0,
    var p2PensionPayment: Double = 0.0,

    var hhInvestmentIncome: Double = 0.0,
    var hhInvestmentIncomeParticipations: Double = 0.0,
    var hhAlimonyIncome: Double = 0.0,
    var hhAlimonyExpense: Double = 0.0,
    var hhRentalExpense: Double = 0.0,
    var hhRentalIncome: Double = 0.0,


    // tax deductions
    var hhDebtInterest: Double = 0.0,
    var hhBuildingMaintenanceCosts: Double = 0.0,
    var hhPillar3aContributions: Double = 0.0
)
