/*
 * Turns a list of projection periods into an Excel sheet with one row per period, or one row per
 * calendar year when yearly is set. Each holding gets a six-column block of balance, yield, in,
 * out, gain and performance, after a leading date column. addSheetToWorkbook runs four steps in a
 * fixed order: header, data, formatting, then column grouping. The formatting and grouping steps
 * take the sheet's width from the second header row, so the header must be written before them.
 * Cell styles are built once per combination of conditions and shared through a map.
 */
package io.torravex.reporting.report.impl

import io.torravex.engine.HoldingPeriod
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.holding.Holding
import io.torravex.reporting.report.XlsxReportPart
import io.torravex.reporting.utils.XlsxUtils
import io.torravex.reporting.utils.extnTag
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ProjectionReportPartMovementsImpl(bookedProjectionPeriods: List<ProjectionPeriod>, private val bookedSortedHoldings: List<Holding>, yearly: Boolean = false) : XlsxReportPart
{
    // Layout of one holding's block: it starts at HOLDINGS_START + index * HOLDING_INFO_COLUMNS
    // and holds these offsets, so the second holding's Gain sits at 1 + 6 + 4 = 11.
    private object Columns
    {
        const val DATE = 0
        const val HOLDINGS_START = 1
        const val BALANCE_OFFSET = 0
        const val YIELD_OFFSET = 1
        const val INFLOWS_OFFSET = 2
        const val OUTFLOWS_OFFSET = 3
        const val GAIN_OFFSET = 4
        const val PERFORMANCE_OFFSET = 5
        const val HOLDING_INFO_COLUMNS = 6
    }

    // Computed once at construction, so the header and the data read the same periods.
    private val projectionPeriods = if(yearly) aggregatePeriodsByYear(bookedProjectionPeriods) else bookedProjectionPeriods

    // Header columns and data rows take the same holdings, those found in any period, so a holding
    // missing from a period gets blank cells in that period's row and the columns stay aligned.
    private val sortedHoldings = bookedSortedHoldings.filter { holding ->
        projectionPeriods.any { it.holdings.containsKey(holding) }
    }

    override fun addSheetToWorkbook(workbook: XSSFWorkbook, name: String): XSSFSheet
    {
        val worksheet = workbook.createSheet(name)
        addHeader(worksheet)
        addData(worksheet)
        format(worksheet)
        collapseColumnGroups(worksheet)

        return worksheet
    }

    private fun addHeader(sheet: XSSFSheet)
    {
        // The first row carries each holding's tag in the first cell of its block, with five
        // blanks that format later merges into it. The second row carries the column titles.
        val row1 = mutableListOf<String>()
        val row2 = mutableListOf<String>()

        row1.add("")
        row2.add("Date")

        sortedHoldings.forEach { holding ->
            row1.addAll(listOf(holding.extnTag(), "", "", "", "", ""))
            row2.addAll(listOf("Balance", "Yield", "In", "Out", "Gain", "Performance"))
        }

        with(XlsxUtils) { sheet.addRow(row1) }
        with(XlsxUtils) { sheet.addRow(row2) }

    }

    private fun addData(sheet: XSSFSheet)
    {
        // Performance covers the row's months, as In, Out and Gain do: from the month after the
        // previous row's date, and for the first row every month up to its date.
        var fromDate = SimDate.MIN
        projectionPeriods.forEach { projectionPeriod ->
            val row = mutableListOf<Any?>()
            row.add(projectionPeriod.date)

            sortedHoldings.forEach { holding ->
                val holdingPeriod = projectionPeriod.holdings[holding]
                // A holding absent from this period still fills its six cells, as nulls, so later
                // blocks keep their columns.
                if (holdingPeriod == null) row.addAll(List(Columns.HOLDING_INFO_COLUMNS) { null })
                else row.addAll(listOf(
                    holdingPeriod.balance,
                    holding.getYield(projectionPeriod.date),
                    holdingPeriod.inflows,
                    holdingPeriod.outflows,
                    holdingPeriod.gain,
                    holding.getPerformance(fromDate, projectionPeriod.date)
                ))
            }
            with(XlsxUtils) { sheet.addRow(row) }
            // Set after the row is written, so each performance range begins just past the date of
            // the previous row.
            fromDate = projectionPeriod.date + 1
        }
    }

    private fun format(sheet: XSSFSheet)
    {
        // The second header row is the widest row and fixes the column count. With two holdings
        // its lastCellNum is 13, so the filter spans columns 0 to 12.
        val row = sheet.getRow(1)

        sheet.setAutoFilter(CellRangeAddress(1, 1, 0, row.lastCellNum - 1))
        // Keeps the date column and both header rows in view while scrolling.
        sheet.createFreezePane(1, 2)

        val format = sheet.workbook.creationHelper.createDataFormat()
        // Sections for positive, negative and zero values: thousands separators and no decimals,
        // with zero shown as a dash.
        val numberFormat = format.getFormat("#,##0;-#,##0;\"-\"")
        var previousYear = "1900"
        var previousDate = "1900.01"
        var isNewYear = false
        var isOddMonth = false
        // Key order is left border, right border, number format, top border, shading. This matches
        // the checks made when a style is built.
        val cellStyles = mutableMapOf<List<Boolean>, XSSFCellStyle>()

        (0..sheet.lastRowNum).forEach { r ->

            // data rows alternate their background per month, restarting with each new year
            if(r > 1)
            {
                val dateCell = sheet.getRow(r).getCell(0)
                // Reads the first seven characters of the date cell's text as year and month. A
                // missing cell falls back to the same value the trackers start with.
                val dateString = dateCell?.toString()?.substring(0, 7) ?: "1900.01"
                val currentYear = dateString.substring(0, 4)

                if(dateString != previousDate)
                {
                    isOddMonth = !isOddMonth
                    previousDate = dateString
                }

                // Checked after the month toggle, so the first month of every year is reset to
                // unshaded and gets a top border.
                if(currentYear != previousYear)
                {
                    isNewYear = true
                    isOddMonth = false
                    previousYear = currentYear
                }
                else
                {
                    isNewYear = false
                }
            }

            (0..row.lastCellNum.toInt()).forEach { c ->

                val cell = row.getCell(c)

                // Loops over the columns of the second header row. The range reaches lastCellNum,
                // one past the last cell, where getCell returns null and nothing is styled.
                cell?.let {

                    val actualRow = sheet.getRow(r) ?: sheet.createRow(r)
                    val actualCell = actualRow.getCell(c) ?: actualRow.createCell(c)

                    // Column 1, 7, 13 and so on start a block. For c = 7 this merges the tag
                    // across columns 7 to 12 of the first row.
                    if(r == 0 && (c - 1) % 6 == 0)
                        sheet.addMergedRegion(CellRangeAddress(0, 0, c, c + 5))

                    // Workbooks limit the number of cell styles, so each look is created once,
                    // keyed by the conditions that set it, and shared by its cells.
                    actualCell.cellStyle = cellStyles.getOrPut(listOf(c % 6 == 1, c == row.lastCellNum - 1, r > 1 && c > 0, r > 1 && isNewYear, r > 1 && isOddMonth)) {
                        val cellStyle = sheet.workbook.createCellStyle()
                        // The left border marks the start of each block. The right border marks
                        // only the sheet's last column, unless that column also starts a block.
                        if(c % 6 == 1) cellStyle.borderLeft = BorderStyle.THIN
                        else if(c == row.lastCellNum - 1) cellStyle.borderRight = BorderStyle.THIN

                        if(r > 1)
                        {
                            if(c > 0) cellStyle.setDataFormat(numberFormat)
                            if(isNewYear) cellStyle.borderTop = BorderStyle.THIN
                            if(isOddMonth)
                            {
                                cellStyle.setFillForegroundColor(XlsxUtils.Colors.WHITE_BG1_DARKER_5)
                                cellStyle.fillPattern = FillPatternType.SOLID_FOREGROUND
                            }
                        }
                        cellStyle
                    }
                }
            }
        }

        (0..row.lastCellNum.toInt()).forEach { c -> sheet.setColumnWidth(c, 2816) }
    }

    // Makes single-column groups for columns 1 to 6 and then for every multiple of six up to the
    // header width, each one collapsed.
    private fun collapseColumnGroups(sheet: XSSFSheet)
    {
        sheet.groupColumn(1, 1)
        sheet.setColumnGroupCollapsed(1, true)
        sheet.groupColumn(2, 2)
        sheet.setColumnGroupCollapsed(2, true)
        sheet.groupColumn(3, 3)
        sheet.setColumnGroupCollapsed(3, true)
        sheet.groupColumn(4, 4)
        sheet.setColumnGroupCollapsed(4, true)
        sheet.groupColumn(5, 5)
        sheet.setColumnGroupCollapsed(5, true)
        sheet.groupColumn(6, 6)
        sheet.setColumnGroupCollapsed(6, true)

        (6 .. sheet.getRow(1).lastCellNum.toInt() step 6).forEach {

            sheet.groupColumn(it, it)
            sheet.setColumnGroupCollapsed(it, true)

            if(it > 6)
            {
                sheet.groupColumn(it, it)
                sheet.setColumnGroupCollapsed(it, true)
            }
        }
    }

    private fun aggregatePeriodsByYear(periods: List<ProjectionPeriod>): List<ProjectionPeriod>
    {
        // groupBy keeps years in the order they first appear, so input sorted by date gives yearly
        // rows in date order.
        val periodsByYear = periods.groupBy { it.date.year }
        return periodsByYear.map { (year, yearlyPeriods) ->

            val allBookings = yearlyPeriods.flatMap { it.bookings }
            // For each holding, collects that year's holding periods in their original period
            // order. This order decides which balance counts as last.
            val yearlyHoldingPeriods = yearlyPeriods.flatMap { it.holdings.entries }.groupBy({ it.key }, { it.value })
            val aggregatedHoldingPeriods = yearlyHoldingPeriods.mapValues { (_, holdingPeriods) ->

                HoldingPeriod(
                    SimDate.of(year, 12),
                    holdingPeriods.first().holding,
                    holdingPeriods.last().balance,
                    holdingPeriods.sumOf { it.inflows },
                    holdingPeriods.sumOf { it.outflows },
                    holdingPeriods.sumOf { it.gain },
                    holdingPeriods.flatMap { it.bookings }.toMutableList()
                )
            }

            // Each yearly period is dated month 12 of its year, the same date given to its holding
            // periods.
            ProjectionPeriod(SimDate.of(year, 12), allBookings.toMutableList(), aggregatedHoldingPeriods, 0.0, null)
        }
    }
}
