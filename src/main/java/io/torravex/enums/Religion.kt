/*
 * Four religious affiliations, with OTHER covering any not listed separately.
 */
package io.torravex.enums

enum class Religion {
    ROMAN_CATHOLIC, CHRISTIAN_CATHOLIC, REFORMED, OTHER
}
