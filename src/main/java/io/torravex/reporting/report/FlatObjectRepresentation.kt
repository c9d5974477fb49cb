/*
 * Contract for objects that can flatten themselves into a list of records.
 */
package io.torravex.reporting.report

interface FlatObjectRepresentation {
    fun getRepresentation(): List<FlatRepresentationRecord>
}
