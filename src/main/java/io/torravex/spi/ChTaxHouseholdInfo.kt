package io.torravex.spi

// Information about the household (relevant for all family members)
data class ChTaxHouseholdInfo(
    val otherIncome: Double = 0.0,
    val insurance: Double = 0.0,
    val childCareCosts: Double = 0.0,
    val otherDeductions: Double = 0.0, // e.g., donations or union fees
    val rent: Double = 0.0,
    val investmentIncome: Double = 0.0,
    val rentalIncome: Double = 0.0,
    val debtInterestExpenses: Double = 0.0,
    val realEstateMaintenance: Double = 0.0,
    val pillar3aContributions: Double = 0.0,
    val netWealth: Double = 0.0,
)
