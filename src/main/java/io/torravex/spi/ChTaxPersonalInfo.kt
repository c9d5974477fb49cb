package io.torravex.spi

import io.torravex.enums.Religion

// Information about a single person of the household
data class ChTaxPersonalInfo(
    val age: Int, // e.g., 35
    val confession: Religion,
    val isAffiliatedWithPensionFund: Boolean = true,
    val primaryOccupationMealCosts: Double = 0.0, // e.g., 5000
    val primaryOccupationTravelCosts: Double = 0.0, // e.g., 3000
    val primaryOccupationOtherExpenses: Double = 0.0, // e.g., 2000
    val secondaryOccupationExpenses: Double = 0.0, // e.g., 2000
    val primaryNetIncome: Double = 0.0, // e.g., 80000
    val secondaryNetIncome: Double = 0.0, // e.g., 40000
    val pensionPayment: Double = 0.0 // e.g., 3000
)
