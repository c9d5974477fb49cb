/*
 * Three deduction amounts for a household, each defaulting to zero.
 */
package io.torravex.household.impl

data class HouseholdDeductions(
    val insurance: Double = 0.0,
    val childCareCosts: Double = 0.0,
    val other: Double = 0.0
)
