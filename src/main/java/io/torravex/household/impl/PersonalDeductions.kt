package io.torravex.household.impl

/**
 * The personal deductions for occupational expenses.
 *
 * Meal costs, travel costs and other expenses of the primary occupation are summarized into
 * [primaryOccupationMealCosts], [primaryOccupationTravelCosts] and [primaryOccupationOtherExpenses].
 * Possible further expenses for secondary occupations are summarized into [secondaryOccupationExpenses].
 *
 * @property [primaryOccupationMealCosts] personal costs for meals during the work, default=0
 * @property [primaryOccupationTravelCosts] personal travel costs for commuting, default=0
 * @property [primaryOccupationOtherExpenses] other personal expenses like home office, clothes, ... for working, default=0
 * @property [secondaryOccupationExpenses] personal expenses for secondary occupation like side jobs, board membership, ..., default=0
 * @constructor Constructs personal deductions
 */
data class PersonalDeductions(
    val primaryOccupationMealCosts: Double = 0.0,
    val primaryOccupationTravelCosts: Double = 0.0,
    val primaryOccupationOtherExpenses: Double = 0.0,
    val secondaryOccupationExpenses: Double = 0.0,
)
