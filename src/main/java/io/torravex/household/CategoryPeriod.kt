package io.torravex.household

import io.torravex.util.SimDate

/**
 * Aggregated info for a Category at a specific point in time.
 *
 * Holds the category's assets and liabilities along with its income and expense.
 */
data class CategoryPeriod(
    override val date: SimDate,
    val category: String,
    val assets: Double,
    val liabilities: Double,
    val income: Double,
    val expense: Double
) : Aggregate {
    /**
     * Amounts are rounded to whole numbers in the default locale, so this text is for display and
     * cannot restore exact values.
     */
    override fun toString(): String =
        "$date: Cat $category ${"%.0f".format(assets)} ${"%.0f".format(liabilities)} ${"%.0f".format(income)} ${"%.0f".format(expense)}"
}
