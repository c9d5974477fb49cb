package io.torravex.holding.impl.ch

/**
 * Representation of personal expenses for a person.
 *
 * @property primaryOccupationMealCosts the primary occupation meal costs
 * @property primaryOccupationTravelCosts the primary occupation travel costs
 * @property primaryOccupationOtherExpenses the primary occupation other expenses
 * @property secondaryOccupationExpenses the secondary occupation expenses
 */
data class PersonalExpenses(

    /** the primary occupation meal costs */
    val primaryOccupationMealCosts: Double = 0.0,

    /** the primary occupation travel costs */
    val primaryOccupationTravelCosts: Double = 0.0,

    /** the primary occupation other expenses */
    val primaryOccupationOtherExpenses: Double = 0.0,

    /** the secondary occupation expenses */
    val secondaryOccupationExpenses: Double = 0.0
)
