/*
 * Pairs a name with an optional list number, null by default.
 */
package io.torravex.reporting.report

data class ParentRepresentation(val name: String, val listNr: Int? = null)
