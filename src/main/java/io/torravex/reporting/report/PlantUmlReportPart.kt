/*
 * Marks a report part that renders as a diagram from sourceString instead of rows.
 */
package io.torravex.reporting.report

interface PlantUmlReportPart : ReportPart {
    val sourceString: String
}
