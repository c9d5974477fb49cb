/*
 * Marks a report part that createPages will render as markdown.
 */
package io.torravex.reporting.report

interface MarkdownReportPart : ReportPart {

}
