/*
 * Turns the bookings of projection periods into rows of an Excel sheet, with one Diff and one
 * running Sum column for each listed holding. While the object is built, every booking gets a
 * booking set id from a key that ignores direction and sign. The first booking with a key becomes
 * a row, and any later one with the same key is attached to it as its counter booking. If yearly
 * is set, these rows are then merged per year. addSheetToWorkbook writes two header rows and the
 * data rows, then adds filters, frozen panes, month banding, borders and collapsed column groups.
 */
package io.torravex.reporting.report.impl

import io.torravex.compo.FinancialCompo
import io.torravex.engine.Booking
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.reporting.report.XlsxReportPart
import io.torravex.reporting.utils.XlsxUtils
import io.torravex.reporting.utils.extnTag
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import kotlin.math.abs

/**
 * Renders an Xlsx sheet listing the bookings of the given projection periods, with a diff and a running sum column
 * per booked {@link Holding}.
 * Bookings that share the same booking set are paired: the first one is kept, the second is attached as its counter booking.
 *
 * @param bookedProjectionPeriods the projection periods whose bookings are listed.
 * @param bookedSortedHoldings the holdings that get a diff and sum column each, in display order.
 * @param yearly whether the bookings are aggregated per year.
 */
class ProjectionReportPartBookingsImpl(
    bookedProjectionPeriods: List<ProjectionPeriod>,
    private val bookedSortedHoldings: List<Holding>,
    yearly: Boolean = false, // report entry per month or year
) : XlsxReportPart {
    /**
     * Columns 0 to 8 describe the booking; from 9 on, each holding in bookedSortedHoldings takes
     * two columns, Diff then Sum. EXTERNAL_CASH_START and EXTERNAL_CASH_END mark columns 9 and 10,
     * the pair of the first holding, which collapseColumnGroups hides.
     */
    private object Columns {
        const val DATE = 0
        const val HOLDING = 1
        const val AMOUNT = 2
        const val BOOKING_KIND = 3
        const val TRIG_HOLDING = 4
        const val TRIG_COMPO = 5
        const val PROJECTION_PHASE = 6
        const val COUNTER_HOLDING = 7
        const val BOOKING_SET_ID = 8
        const val HOLDINGS_START = 9
        const val EXTERNAL_CASH_START = 9
        const val EXTERNAL_CASH_END = 10
    }

    /**
     * These maps and the counter must be declared above xlsBookings: Kotlin runs property
     * initializers in order, and the xlsBookings initializer already calls toXlsBookings, which
     * reads and fills them.
     */
    private var lastBookingSetId: Int = 0
    private var bookingKeyToSetIdMap = mutableMapOf<String, Int>()
    /**
     * Running total per holding tag, filled by addData as rows are written and never cleared.
     */
    private var runningSumMap = mutableMapOf<String, Double>()
    private var compoTagToCompoMap = mutableMapOf<String, FinancialCompo>()

    /**
     * Built once, when the object is constructed, so ids and counter bookings are fixed before any
     * sheet is written.
     */
    private val xlsBookings =
        if (yearly) {
            aggregateBookingsByYear(toXlsBookings(bookedProjectionPeriods))
        } else {
            toXlsBookings(bookedProjectionPeriods)
        }

    /**
     * The order matters: format takes the last column from header row 1 and styles rows from index
     * 2 on, so the header and data must already be in place.
     */
    override fun addSheetToWorkbook(
        workbook: XSSFWorkbook,
        name: String,
    ): XSSFSheet {
        val worksheet = workbook.createSheet(name)
        addHeader(worksheet)
        addData(worksheet)
        format(worksheet)
        collapseColumnGroups(worksheet)
        return worksheet
    }

    private fun addHeader(sheet: XSSFSheet) {
        // Row 0 holds nine blank cells, then each holding's tag followed by a blank; format merges
        // each tag over its Diff and Sum columns.
        with(XlsxUtils) { sheet.addRow(
            listOf("", "", "", "", "", "", "", "", "") +
                bookedSortedHoldings.flatMap { listOf(it.extnTag(), "") },
        ) }
        // Row 1 holds the column titles, with "Diff" and "Sum" repeated once per holding, so with
        // n holdings the row has 9 + 2n cells.
        with(XlsxUtils) { sheet.addRow(
            listOf("Date", "Holding", "Amount", "BookingKind", "TrigHolding", "TrigCompo", "ProjectionPhase", "CounterHolding", "BSetId") +
                bookedSortedHoldings
                    .flatMap {
                        listOf("Diff", "Sum")
                    },
        ) }
    }

    private fun addData(sheet: XSSFSheet) {
        for (booking in xlsBookings) {
            val fields = mutableListOf<Any>()
            fields.add(booking.date)
            fields.add(booking.holding.extnTag())
            fields.add(booking.amount)
            fields.add(booking.bookingKind.name)
            fields.add(booking.trigHolding?.extnTag().orEmpty())
            fields.add(booking.trigCompo?.tag.orEmpty())
            fields.add(booking.projectionPhase?.name.orEmpty())
            fields.add(booking.counterHolding?.extnTag().orEmpty())
            fields.add(booking.bookingSetId)

            // For a booking of 100 on holding A with counter holding B, A's Diff shows 100 and its
            // Sum rises by 100, while B's Diff shows -100 and its Sum falls by 100. All other
            // holdings get two blank cells. If holding and counter holding are the same, only the
            // first branch applies.
            for (bookedHolding in bookedSortedHoldings) {
                if (booking.holding == bookedHolding) {
                    fields.add(booking.amount)
                    val newRunningSum = (runningSumMap[bookedHolding.tag] ?: 0.0) + booking.amount
                    runningSumMap[bookedHolding.tag] = newRunningSum
                    fields.add(newRunningSum)
                } else if (booking.counterHolding == bookedHolding) {
                    fields.add(-booking.amount)
                    val newRunningSum = (runningSumMap[bookedHolding.tag] ?: 0.0) - booking.amount
                    runningSumMap[bookedHolding.tag] = newRunningSum
                    fields.add(newRunningSum)
                } else {
                    fields.add("")
                    fields.add("")
                }
            }
            with(XlsxUtils) { sheet.addRow(fields) }
        }
    }

    private fun format(sheet: XSSFSheet) {
        // line 1 - merge but don't center
        sheet.addMergedRegion(CellRangeAddress(0, 0, 0, 8))

        // line 2 - setAutoFilter
        val row = sheet.getRow(1)
        // lastCellNum is one past the last cell index, so with n holdings the last column is 8 +
        // 2n.
        val lastColumn = row.lastCellNum - 1
        sheet.setAutoFilter(CellRangeAddress(1, 1, 0, lastColumn))

        // freeze panes
        sheet.createFreezePane(3, 2)

        // The 1900 values only seed the first comparison, so the first data row always counts as a
        // change of month and of year.
        var previousYear = "1900"
        var previousMonth = "1900.01"
        var currentYear = "1900"
        var currentMonth = "1900.01"
        var isStartOfYearRow = false
        var toggleBackground = false
        val cellStyles = mutableMapOf<List<Boolean>, XSSFCellStyle>()

        // Merges each holding tag in row 0 over its Diff and Sum pair, starting at column 9 and
        // stepping by two.
        for (c in Columns.HOLDINGS_START..row.lastCellNum step 2) {
            sheet.addMergedRegion(CellRangeAddress(0, 0, c, c + 1))
        }

        // data rows
        val lastRowNum = sheet.lastRowNum
        for (r in 2..lastRowNum) {
            val currentRow = sheet.getRow(r) ?: sheet.createRow(r)
            val cell = sheet.getRow(r).getCell(Columns.DATE)
            // Reads the first seven characters of the date cell's text as the month and its first
            // four as the year, so "2031.04…" gives month "2031.04" and year "2031". A missing
            // cell falls back to "1900.01".
            currentMonth = cell?.toString()?.substring(0, 7) ?: "1900.01"
            currentYear = currentMonth.substring(0, 4)

            if (currentMonth != previousMonth) {
                toggleBackground = !toggleBackground
                previousMonth = currentMonth
            }

            // A new year also counts as a new month, so the background toggles first and is then
            // forced off. For the months 2031.11, 2031.12 and 2032.01, shading is on for 2031.12
            // only, and the 2032.01 rows get a top border.
            if (currentYear != previousYear) {
                isStartOfYearRow = true
                toggleBackground = false
                previousYear = currentYear
            } else {
                isStartOfYearRow = false
            }

            // Apply background color and format to each cell in the row
            for (c in Columns.DATE..lastColumn) {
                val currentCell = currentRow.getCell(c) ?: currentRow.createCell(c)
                // Top border, fill and side border vary by row and column; workbooks limit the
                // number of cell styles, so each look is created once, keyed by the conditions
                // that set it, and shared by its cells.
                currentCell.cellStyle = cellStyles.getOrPut(listOf(isStartOfYearRow, c == Columns.AMOUNT || c >= Columns.HOLDINGS_START, toggleBackground,
                    c >= Columns.EXTERNAL_CASH_START && (c - 1) % 2 == 0, c == lastColumn)) {
                    val cellStyle = sheet.workbook.createCellStyle()

                    if (isStartOfYearRow) {
                        cellStyle.borderTop = BorderStyle.THIN
                    }

                    if (c == Columns.AMOUNT || c >= Columns.HOLDINGS_START) {
                        // This format shows whole numbers with thousands separators and a minus
                        // sign for negatives, and shows zero as a dash.
                        cellStyle.dataFormat = sheet.workbook.creationHelper.createDataFormat().getFormat("#,##0;-#,##0;\"-\"")
                    }

                    if (toggleBackground) {
                        cellStyle.setFillForegroundColor(XlsxUtils.Colors.WHITE_BG1_DARKER_5)
                        cellStyle.fillPattern = FillPatternType.SOLID_FOREGROUND
                    }

                    // Columns 9, 11, 13 and so on are the Diff columns that start each holding's
                    // pair, so a left border separates the holdings. The last column is always
                    // even and never takes this branch.
                    if (c >= Columns.EXTERNAL_CASH_START && (c - 1) % 2 == 0) {
                        cellStyle.borderLeft = BorderStyle.THIN
                    } else if (c == lastColumn) {
                        cellStyle.borderRight = BorderStyle.THIN
                    }

                    cellStyle
                }
            }
        }

        with(XlsxUtils) { sheet.defaultSizeColumns(Columns.DATE, Columns.BOOKING_SET_ID) }
        for (c in Columns.HOLDINGS_START..row.lastCellNum) {
            // POI measures width in 1/256 of a character, so each holding column is 11 characters
            // wide.
            sheet.setColumnWidth(c, 256 * 11)
        }
    }

    /**
     * Each single-column group is collapsed, so Holding, BookingKind, ProjectionPhase,
     * CounterHolding and BSetId are hidden at first, as are columns 9 and 10.
     */
    private fun collapseColumnGroups(sheet: XSSFSheet) {
        sheet.groupColumn(Columns.HOLDING, Columns.HOLDING)
        sheet.setColumnGroupCollapsed(Columns.HOLDING, true)
        sheet.groupColumn(Columns.BOOKING_KIND, Columns.BOOKING_KIND)
        sheet.setColumnGroupCollapsed(Columns.BOOKING_KIND, true)
        sheet.groupColumn(Columns.PROJECTION_PHASE, Columns.PROJECTION_PHASE)
        sheet.setColumnGroupCollapsed(Columns.PROJECTION_PHASE, true)
        sheet.groupColumn(Columns.COUNTER_HOLDING, Columns.COUNTER_HOLDING)
        sheet.setColumnGroupCollapsed(Columns.COUNTER_HOLDING, true)
        sheet.groupColumn(Columns.BOOKING_SET_ID, Columns.BOOKING_SET_ID)
        sheet.setColumnGroupCollapsed(Columns.BOOKING_SET_ID, true)
        for (c in Columns.EXTERNAL_CASH_START until Columns.EXTERNAL_CASH_END + 1) {
            sheet.groupColumn(c, c)
            sheet.setColumnGroupCollapsed(c, true)
        }
    }

    /**
     * Only lifecycle bookings carry a trigger compo tag. The tag is resolved to the first compo
     * with that tag among all holdings of the booking's household, and the result is cached by
     * tag. A tag that matches nothing returns null and is not cached, so it is searched again next
     * time.
     */
    private fun trigCompo(booking: Booking): FinancialCompo? =
        if (booking is Booking.Lifecycle) {
            val trigCompoTag = booking.trigCompo
            var compo = compoTagToCompoMap[trigCompoTag]
            if (compo == null) {
                for (holding in booking.holding.household.holdings) {
                    for (holdingCompo in holding.compos) {
                        if (holdingCompo.tag == trigCompoTag) {
                            compo = holdingCompo
                            break
                        }
                    }
                    // Leaves the outer loop too, once the inner loop has found a match.
                    if (compo != null) break
                }
                if (compo != null) {
                    compoTagToCompoMap[trigCompoTag] = compo
                }
                compo
            } else {
                compo
            }
        } else {
            null
        }

    private fun generateBookingSetId(
        date: String,
        trigHoldingTag: String?,
        trigCompoTag: String?,
        bookingKindName: String,
        holdingTag: String,
        counterHoldingTag: String?,
        amount: Double,
    ): Pair<Int, String> {
        // Sorting the two tags makes the key the same in both directions; a missing counter
        // holding counts as "". A booking on A with counter B and one on B with counter A both
        // give "A;B".
        val bookingHoldingKey =
            minOf(holdingTag, counterHoldingTag ?: "") + ";" + maxOf(holdingTag, counterHoldingTag ?: "")
        // The absolute amount makes -100 and 100 share a key. Missing trigger tags become "null"
        // in the key, the same for both bookings of a pair.
        val bookingKey =
            "$date;$trigHoldingTag;$trigCompoTag;$bookingKindName;$bookingHoldingKey;${abs(amount)}"

        val bookingId = bookingKeyToSetIdMap[bookingKey]
        // The first booking with a key gets the next id, starting at 1, and type "B". Every later
        // booking with that key reuses the id and gets type "CB".
        return if (bookingId == null) {
            bookingKeyToSetIdMap[bookingKey] = ++lastBookingSetId
            lastBookingSetId to "B"
        } else {
            bookingId to "CB"
        }
    }

    private fun toXlsBookings(periods: List<ProjectionPeriod>): List<XlsBooking> {
        val xlsBookings = mutableListOf<XlsBooking>()

        for (period in periods) {
            for (booking in period.bookings) {
                val date = booking.date
                val holding = booking.holding
                val amount = booking.amount
                val bookingKind = booking.bookingKind

                val trigHolding: Holding?
                val counterHolding: Holding?

                if (booking is Booking.Lifecycle) {
                    trigHolding = booking.trigHolding
                    counterHolding = booking.counterHolding
                } else {
                    trigHolding = null
                    counterHolding = null
                }

                val trigCompo = trigCompo(booking)

                val (bookingSetId, bookingType) =
                    generateBookingSetId(
                        date.toString(),
                        trigHolding?.tag,
                        trigCompo?.tag,
                        bookingKind.name,
                        holding.tag,
                        counterHolding?.tag,
                        amount,
                    )

                val xlsBooking =
                    XlsBooking(
                        bookingSetId = bookingSetId,
                        bookingType = bookingType,
                        date = date,
                        holding = holding,
                        amount = amount,
                        bookingKind = bookingKind,
                        trigHolding = trigHolding,
                        trigCompo = trigCompo,
                        projectionPhase = trigCompo?.projectionPhase,
                        counterHolding = counterHolding,
                    )

                // Only "B" bookings become rows. A "CB" booking is stored on the row with the same
                // id, which always exists because its id was created by an earlier "B". A third
                // booking with the same key replaces the stored counter booking.
                if (bookingType == "B") {
                    xlsBookings.add(xlsBooking)
                } else {
                    // reference the counter booking with its booking pair
                    xlsBookings.first { it.bookingSetId == bookingSetId }.counterBooking = xlsBooking
                }
            }
        }

        // Ids are handed out in order of first appearance, so at most one row has each id.
        return xlsBookings.sortedBy { it.bookingSetId }
    }

    /**
     * One sheet row. counterBooking is a var because the matching "CB" booking is known only after
     * this row has been created.
     */
    internal data class XlsBooking(
        val bookingSetId: Int,
        val bookingType: String,
        val date: SimDate,
        val holding: Holding,
        val amount: Double,
        val bookingKind: BookingKind,
        val trigHolding: Holding?,
        val trigCompo: FinancialCompo?,
        val projectionPhase: ProjectionPhase?,
        val counterHolding: Holding?,
        var counterBooking: XlsBooking? = null,
    )

    /**
     * Groups rows by year and every descriptive field except the amount. groupBy keeps groups in
     * order of first appearance. Monthly rows of 100, 100 and 50 in one group become a single row
     * of 250, dated SimDate.of(year, 12). The id and type come from the group's first row, and no
     * counter booking is carried over.
     */
    private fun aggregateBookingsByYear(list: List<XlsBooking>): List<XlsBooking> {
        val grouped = list.groupBy { listOf(it.date.year, it.holding, it.bookingKind, it.trigHolding, it.trigCompo, it.projectionPhase, it.counterHolding) }
        return grouped.values.map { bookings ->
            val firstBooking = bookings.first()
            XlsBooking(
                bookingSetId = firstBooking.bookingSetId,
                bookingType = firstBooking.bookingType,
                date = SimDate.of(firstBooking.date.year, 12),
                holding = firstBooking.holding,
                amount = bookings.sumOf { it.amount },
                bookingKind = firstBooking.bookingKind,
                trigHolding = firstBooking.trigHolding,
                trigCompo = firstBooking.trigCompo,
                projectionPhase = firstBooking.projectionPhase,
                counterHolding = firstBooking.counterHolding,
            )
        }
    }
}
