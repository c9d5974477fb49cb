/*
 * Holds insurance, childcare and other household expense amounts, each defaulting to zero.
 */
package io.torravex.holding.impl.ch

data class HouseholdExpenses(
	val insurance: Double = 0.0,
	val childCareCosts: Double = 0.0,
	val other: Double = 0.0
)
