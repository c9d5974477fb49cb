/*
 * Flags whether each product type is valuable and gives its sign: +1.0, -1.0, or null.
 */
package io.torravex.enums

enum class ProductType(val isValuable: Boolean, val sign: Double?) {
    VALUABLE(true, null),
    ASSET(true, +1.0), LIABILITY(true, -1.0),
    CONTRACT(false, null), INCOME(false, +1.0), EXPENSE(false, -1.0)
}
