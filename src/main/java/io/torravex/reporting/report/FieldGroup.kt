/*
 * Categories of flattened fields, printed in lowercase, e.g. MAP_ENTRY as map_entry.
 */
package io.torravex.reporting.report

enum class FieldGroup {
    BASE, ENUM, COMPOUND, LIST, MAP, MAP_ENTRY, SET, REFERENCE;

    override fun toString(): String = name.lowercase()
}
