/*
 * Turns each report part into a markdown page made of front matter, a main table and optional
 * detail sections. createPages walks reportParts, finalizes the main and details parts, and passes
 * their header fields and records to createMarkdownTable. createMarkdownTable reads record values
 * by reflection, in primary-constructor order. Links in the main table's first column and the
 * anchors on the detail headings are both built with toTag, so they match whenever the values are
 * equal. Detail records are grouped by the value of their first constructor property, and header
 * fields flagged grouped are dropped from the detail tables.
 */
package io.torravex.reporting.report

import java.time.LocalDateTime
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

interface MarkdownReport : Report {
    class Page(val title: String, val content: String)

    /**
     * A page is produced only when the main part is a MarkdownReportPart. If the details part is
     * not one, the page holds just the main table.
     */
    fun createPages(): List<Page> {
        val pages = mutableListOf<Page>()
        for ((partTitle, parts) in reportParts) {
            val (mainPart, detailsPart) = parts
            if (mainPart is MarkdownReportPart) {
                val builder = StringBuilder()

                // The part is finalized before its header fields and records are read.
                mainPart.finalizePart()

                // The two "---" lines enclose front matter that carries the page title.
                builder.appendLine("---")
                builder.appendLine("title: $partTitle")
                builder.appendLine("i18nReady: false")
                builder.appendLine("---")

                builder.appendLine()
                // The two trailing spaces force a markdown line break after the timestamp.
                builder.appendLine("Generated on: ${LocalDateTime.now()}  ")
                builder.appendLine("""<a href="/files/ModelOverview.xlsx" download="ModelOverview.xlsx">ModelOverview.xlsx</a>""")
                builder.appendLine()
                builder.appendLine("## <a id=\"main\"></a> $partTitle")
                builder.appendLine()
                // Passing true turns each first-column value into a link to the detail heading
                // with the same tag.
                builder.appendLine(createMarkdownTable(mainPart.headerFields, mainPart.dataRecords, true))
                builder.appendLine()

                if (detailsPart is MarkdownReportPart) {
                    detailsPart.finalizePart()
                    val dHeaderFields = detailsPart.headerFields
                    val dDataRecords = detailsPart.dataRecords
                    if (dDataRecords.isNotEmpty()) {
                        // The parameter name comes from the first record's class and is then
                        // looked up on each record's own class.
                        val constructor = dDataRecords.first()::class.primaryConstructor!!
                        val firstAttribute = constructor.parameters.first()
                        // Value of the property backing the record's first constructor parameter, used to group the details
                        val attribute = { record: ReportPart.DataRecord ->
                            (record::class.declaredMemberProperties
                                .find { it.name == firstAttribute.name } as KProperty1<ReportPart.DataRecord, *>)
                                .get(record)
                        }

                        // distinct keeps first-appearance order, so values A, B, A give sections A
                        // and then B.
                        val dValues = dDataRecords.map(attribute).distinct()
                        // These positions are removed from both the headers and the row values of
                        // each detail table.
                        val groupedIndices = dHeaderFields.withIndex().filter { it.value.grouped }.map { it.index }

                        for (dValue in dValues) {
                            val groupDataRecords = dDataRecords.filter { attribute(it) == dValue }
                            builder.appendLine("---")
                            // The anchor id goes through toTag, so it matches the links in the
                            // main table.
                            builder.appendLine("## <a id=\"${dValue.toTag()}\"></a> $dValue")
                            builder.appendLine()
                            builder.appendLine(createMarkdownTable(dHeaderFields, groupDataRecords, excludeIndices = groupedIndices))
                            builder.appendLine()
                            builder.appendLine("[home](#main)")
                            builder.appendLine()
                        }
                    }
                }

                pages.add(Page(partTitle, builder.toString()))
            }
        }

        return pages
    }

    private fun Any?.toTag(): String {
        return this?.toString()?.replace("""[^a-zA-Z0-9]""".toRegex(), "")?.lowercase() ?: ""
    }

    private fun createMarkdownTable(headerFields: List<ReportPart.HeaderField>, dataRecords: List<ReportPart.DataRecord>, withLinkOnFirstAttribute: Boolean = false, excludeIndices: List<Int> = listOf()): String {
        val builder = StringBuilder()

        // Header indices and constructor-parameter indices are filtered alike, so the columns stay
        // aligned only if header fields follow constructor order.
        val effectiveHeaderFields = headerFields.filterIndexed { index, _ -> !excludeIndices.contains(index) }
        val headerRow = effectiveHeaderFields.joinToString(" | ", "| ", " |") { it.name }
        val dividerRow = effectiveHeaderFields.joinToString(" | ", "| ", " |") { "---" }
        val dataRows = dataRecords.joinToString("\n") { record ->
            val values = record::class.primaryConstructor!!.parameters.map { parameter ->
                (record::class.declaredMemberProperties
                    .find { it.name == parameter.name } as KProperty1<ReportPart.DataRecord, *>)
                    .get(record)
            }.filterIndexed { index, _ -> !excludeIndices.contains(index) }
            // i advances only when linking is on, so i0 is 0 just for the first value. For values
            // x and y, only x becomes "[x](#x)".
            var i = 0
            values.joinToString(" | ", "| ", " |") { value ->
                val i0 = if (withLinkOnFirstAttribute) i++ else -1
                if (withLinkOnFirstAttribute && i0 == 0) "[$value](#${value.toTag()})" else (value?.toString() ?: "")
            }
        }

        builder.appendLine(headerRow)
        builder.appendLine(dividerRow)
        // The last row has no trailing newline; createPages appends one.
        builder.append(dataRows)

        return builder.toString()
    }
}
