/*
 * Describes one sheet's content as header fields and data records, plus a finalize hook that does
 * nothing by default.
 */
package io.torravex.reporting.report

interface ReportPart {

    fun finalizePart() {}

    val headerFields: List<HeaderField>
        get() = listOf()

    val dataRecords: List<DataRecord>
        get() = listOf()

    class HeaderField(
        val name: String,
        val grouped: Boolean = false,
        val repeated: Boolean = false,
    )

    /**
     * Subclasses expose row values as primary-constructor properties, which are read reflectively.
     */
    open class DataRecord
}
