/*
 * Lists named report entries, each an overview part with an optional detail part.
 */
package io.torravex.reporting.report

interface Report {
    val reportParts: List<Pair<String, Pair<ReportPart, ReportPart?>>>
        get() = listOf()

}
