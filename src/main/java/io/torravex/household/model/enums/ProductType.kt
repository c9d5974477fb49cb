/*
 * Product kinds, where isValuable is true only for VALUABLE, ASSET and LIABILITY.
 */
package io.torravex.household.model.enums

enum class ProductType(@JvmField val isValuable : Boolean) {
    VALUABLE(true),
    ASSET(true),
    LIABILITY(true),
    CONTRACT(false),
    INCOME(false),
    EXPENSE(false);
}
