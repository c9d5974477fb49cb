/*
 * One flattened field: its parent chain, nesting depth, optional list index, category and
 * stringified value.
 */
package io.torravex.reporting.report

data class FlatRepresentationRecord(
    val parents: List<ParentRepresentation>,
    val level: Int,
    val objectType: String,
    val listNr: Int? = null,
    val fieldName: String,
    val fieldGroup: FieldGroup,
    val fieldType: String,
    val fieldValue: String
)
