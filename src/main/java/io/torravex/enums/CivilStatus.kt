/*
 * Enumerates civil statuses, with cohabiting kept apart from marriage and partnership.
 */
package io.torravex.enums

enum class CivilStatus {
    SINGLE,
    MARRIED,
    CIVIL_PARTNERSHIP,
    COHABITING
}
