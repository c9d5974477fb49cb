/*
 * Builds a spreadsheet report from a household and its projection periods. At construction, each
 * period's holdings are cut down to those booked somewhere, and a distinct, ordered holding list
 * is derived from them. Each read of reportParts then passes both into fresh movements and
 * bookings parts, yearly and monthly, and optionally appends household and object diagram parts.
 */
package io.torravex.reporting.report.impl

import io.torravex.engine.Booking
import io.torravex.engine.ProjectionPeriod
import io.torravex.holding.Holding
import io.torravex.household.Household
import io.torravex.reporting.report.ReportPart
import io.torravex.reporting.report.XlsxReport

class ProjectionReportImpl(
        name: String,
        private val household: Household,
        projectionResult: List<ProjectionPeriod>,
        private val includeHouseholdPart: Boolean = true,
        private val includeObjectDiagramPart: Boolean = true) : XlsxReport {

    /**
     * This initializer must stay above bookedSortedHoldings, which reads it, because property
     * initializers run in declaration order.
     */
    private val bookedProjectionPeriods = projectionResult.withoutNonBookedHoldings()

    // cash and buffer holdings first, then all others; ties ordered by tag
    private val bookedSortedHoldings = bookedProjectionPeriods
            .flatMap { it.holdings.keys }
            .distinct()
            .sortedWith(compareBy({ when (it.tag) {
                "#externalCash" -> 1;
                "#internalCash" -> 2;
                "#bufferInvestment" -> 3
                else -> 4
            } }, Holding::tag))

    override val reportParts: List<Pair<String, Pair<ReportPart, ReportPart?>>> get() {

        // The null casts fix the element type to Pair<ReportPart, ReportPart?>, so the later add
        // calls with a null second part compile. The order yearly, monthly, household, diagram is
        // the order parts are returned.
        val reportParts = mutableListOf(
                "Movements (yearly)" to (ProjectionReportPartMovementsImpl(bookedProjectionPeriods, bookedSortedHoldings, true) to null as ReportPart?),
                "Bookings (yearly)" to (ProjectionReportPartBookingsImpl(bookedProjectionPeriods, bookedSortedHoldings, true) to null as ReportPart?),
                "Movements (monthly)" to (ProjectionReportPartMovementsImpl(bookedProjectionPeriods, bookedSortedHoldings, false) to null as ReportPart?),
                "Bookings (monthly)" to (ProjectionReportPartBookingsImpl(bookedProjectionPeriods, bookedSortedHoldings, false) to null as ReportPart?)
        )

        if (includeHouseholdPart) {
            reportParts.add("Household" to (ProjectingReportPartHouseholdImpl(household) to null))
        }

        if (includeObjectDiagramPart) {
            reportParts.add("Object Diagram" to (ProjectionReportPartObjectDiagramImpl(this.household) to null))
        }

        return reportParts
    }

    // keeps only holdings that have at least one booking in any period
    private fun List<ProjectionPeriod>.withoutNonBookedHoldings(): List<ProjectionPeriod> {
        // A holding booked in any single period is kept in every period, so one booked only in the
        // last period still appears in the first.
        val bookedHoldings = this.flatMap { it.bookings.map(Booking::holding) }.toSet()
        // copy replaces only the holdings map; the period's other values stay as they were.
        return this.map { it.copy(holdings = it.holdings.filterKeys { it in bookedHoldings }) }
    }
}
