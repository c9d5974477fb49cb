/*
 * Formats POI sheets for report export: rows are appended from value lists, the header row is
 * styled and filtered, columns are sized from their cell text, and data rows are bordered by group
 * and faded where they repeat the row above. Each function is an extension on XSSFSheet that reads
 * the sheet's current rows, so the expected order is to add all rows first, then apply header,
 * grouping and sizing, and finally write the workbook. Each formatting call creates its own cell
 * styles on the workbook, and every formatter treats row 0 as the header.
 */
package io.torravex.reporting.utils

import io.torravex.engine.SimDate
import io.torravex.reporting.report.ReportPart
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

object XlsxUtils {

    /**
     * Fixed colors built from three-byte arrays with no indexed color map; the header fill and the
     * faded font of repeated cells use them.
     */
    object Colors {
        val WHITE_BG1_DARKER_5 = XSSFColor(byteArrayOf(-14, -14, -14), null)
        val WHITE_BG1_DARKER_15 = XSSFColor(byteArrayOf(-39, -39, -39), null)
        val WHITE_BG1_DARKER_25 = XSSFColor(byteArrayOf(-64, -64, -64), null)

        val GREEN_LIGHTER_80 = XSSFColor(byteArrayOf(-39, -22, -45), null)
        val GREEN_LIGHTER_60 = XSSFColor(byteArrayOf(-58, -32, -76), null)
        val TURQUOISE_LIGHTER_80 = XSSFColor(byteArrayOf(-74, -35, -24), null)
    }

    fun XSSFSheet.addRow(rowData: List<Any?>) {
        // An empty sheet starts at row 0 instead of relying on lastRowNum; otherwise the row goes
        // after the last one, so with rows 0 to 4 present the new row is 5.
        val newRowNum = if (physicalNumberOfRows == 0) 0 else lastRowNum + 1
        val newRow = createRow(newRowNum)
        // List position becomes the column index; Ints are stored as doubles, SimDate as its text
        // and null as a blank cell, and any other value must be a String, since the cast throws
        // otherwise.
        rowData.forEachIndexed { index, value ->
            when (value) {
                is Double -> newRow.createCell(index).setCellValue(value)
                is Int -> newRow.createCell(index).setCellValue(value.toDouble())
                is LocalDate -> newRow.createCell(index).setCellValue(value)
                is SimDate -> newRow.createCell(index).setCellValue(value.toString())
                null -> newRow.createCell(index).setBlank()
                else -> newRow.createCell(index).setCellValue(value as String)
            }
        }
    }

    fun XSSFSheet.defaultHeader() {
        val firstRow = getRow(0)
        // lastCellNum is one past the last cell index, so a header with cells 0 to 5 gives
        // lastColumn 5; row 0 must exist.
        val lastColumn = (firstRow.lastCellNum - 1).toInt()

        setAutoFilter(CellRangeAddress(0, 0, 0, lastColumn))
        createFreezePane(0, 1)

        // One style, with a solid fill and text turned 90 degrees, is shared by all header cells.
        val firstRowCellStyle = workbook.createCellStyle()
        firstRowCellStyle.setFillForegroundColor(Colors.WHITE_BG1_DARKER_25)
        firstRowCellStyle.fillPattern = FillPatternType.SOLID_FOREGROUND
        firstRowCellStyle.alignment = HorizontalAlignment.LEFT
        firstRowCellStyle.verticalAlignment = VerticalAlignment.TOP
        firstRowCellStyle.rotation = 90

        (0..lastColumn).forEach { c ->
            val cell = firstRow.getCell(c) ?: firstRow.createCell(c)
            cell.cellStyle = firstRowCellStyle
        }
    }

    fun XSSFSheet.defaultSizeColumns(
        fromColumnNum: Int? = null, toColumnNum: Int? = null, ignoreHeaderRow: Boolean = false
    ) {
        val maxColumnWidths = mutableMapOf<Int, Int>()
        val minCellLength = 3
        val fromRow = if (ignoreHeaderRow) 1 else 0
        (fromRow..lastRowNum).forEach { r ->
            getRow(r)?.let { row ->
                val fromColumn = fromColumnNum ?: 0
                // Each row is measured only up to its own last cell unless an explicit bound is
                // given; the bound column is measured too, as it is sized below.
                val toColumn = toColumnNum ?: (row.lastCellNum - 1)
                (fromColumn..toColumn).forEach { c ->
                    row.getCell(c)?.let { cell ->
                        val cellLength = cell.toString().length
                        // Each column's width is its longest cell text, never below three
                        // characters, so a column holding only "1" is measured as 3.
                        maxColumnWidths[c] = max(
                            maxColumnWidths.getOrDefault(c, 0), max(cellLength, minCellLength)
                        )
                    }
                }
            }
        }
        // Widths are set in 1/256 of a character and capped at 100 characters, so a longest text
        // of 13 gives 3328; columns with no measured cell fall back to POI's auto sizing.
        val fromColumn = fromColumnNum ?: 0
        val toColumn = toColumnNum ?: getRow(0).lastCellNum.toInt()
        (fromColumn..toColumn).forEach { c ->
            maxColumnWidths[c]?.let { width ->
                setColumnWidth(c, 256 * min(width, 100))
            } ?: run {
                autoSizeColumn(c)
            }
        }
    }

    fun XSSFSheet.defaultFormatData(headerFields: List<ReportPart.HeaderField>) {
        val headerRowCount = 1
        // Rows are grouped by the text of every column flagged grouped, joined with ";", or by
        // column 0 alone when none is flagged.
        val groupSeparationColumns = if (headerFields.any { it.grouped }) headerFields.mapIndexed { index, headerField ->
            if (headerField.grouped) index else null
        }.filterNotNull() else listOf(0)
        val repeatingColumns = headerFields.mapIndexed { index, headerField ->
            if (headerField.repeated) index else null
        }.filterNotNull()
        // Holds the key of the previous data row; a change of key marks the first row of a new
        // group.
        var previousKey = ""
        val firstGroupRowCellStyle = workbook.createCellStyle()
        firstGroupRowCellStyle.setBorderTop(BorderStyle.THIN)
        val repeatedGroupRowCellStyle = workbook.createCellStyle()
        val repeatedGroupRowFont = workbook.createFont()
        repeatedGroupRowFont.setColor(Colors.WHITE_BG1_DARKER_15)
        repeatedGroupRowCellStyle.setFont(repeatedGroupRowFont)
        (headerRowCount..lastRowNum).forEach { r ->
            val currentKey = groupSeparationColumns.map { groupSeparationColumn ->
                getRow(r).getCell(groupSeparationColumn).toString()
            }.joinToString(";")
            // Fading runs left to right and stops at the first repeated column whose text differs
            // from the row above, so later repeated columns in that row keep full colour. Example:
            // with repeated columns 0 and 1, rows (A,X) then (A,Y) fade only column 0 of the
            // second row.
            var isRepeated = true
            (0 until getRow(r).lastCellNum).forEach { c ->
                val cell = getRow(r).getCell(c) ?: getRow(r).createCell(c)
                // Every cell of a group's first row gets the thin top border, which draws the line
                // between groups.
                if (currentKey != previousKey) {
                    cell.cellStyle = firstGroupRowCellStyle
                    isRepeated = false
                } else if (isRepeated && r > headerRowCount && repeatingColumns.contains(c)) {
                    if (getRow(r).getCell(c).toString() == getRow(r-1).getCell(c).toString()) {
                        cell.cellStyle = repeatedGroupRowCellStyle
                    } else {
                        isRepeated = false
                    }
                }
            }
            previousKey = currentKey
            // after the last data row, close the final group with a bordered empty row
            if (r == lastRowNum) {
                // The loop range was fixed when the loop started, so this appended row is not
                // formatted as data; it spans the header's width and is only added when at least
                // one data row exists.
                val newRowAtEnd = createRow(lastRowNum+1)
                (0 until getRow(0).lastCellNum).forEach { c ->
                    val cell = newRowAtEnd.createCell(c)
                    cell.cellStyle = firstGroupRowCellStyle
                }
            }
        }
    }

    /**
     * Uses the same border and fade scheme as defaultFormatData, but takes the column indexes as
     * arguments and has no left-to-right stop: each repeated column whose text equals the row
     * above is faded on its own.
     */
    fun XSSFSheet.defaultFormatGroups(headerRowCount: Int = 1, groupSeparationColumns: List<Int> = listOf(1), repeatingColumns: List<Int> = listOf(0)) {
        var previousKey = ""
        val firstGroupRowCellStyle = workbook.createCellStyle()
        firstGroupRowCellStyle.setBorderTop(BorderStyle.THIN)
        val repeatedGroupRowCellStyle = workbook.createCellStyle()
        val repeatedGroupRowFont = workbook.createFont()
        repeatedGroupRowFont.setColor(Colors.WHITE_BG1_DARKER_15)
        repeatedGroupRowCellStyle.setFont(repeatedGroupRowFont)
        (headerRowCount..lastRowNum).forEach { r ->
            val currentKey = groupSeparationColumns.map { groupSeparationColumn ->
                getRow(r).getCell(groupSeparationColumn).toString()
            }.joinToString(";")
            (0 until getRow(r).lastCellNum).forEach { c ->
                val cell = getRow(r).getCell(c) ?: getRow(r).createCell(c)
                if (currentKey != previousKey) {
                    cell.cellStyle = firstGroupRowCellStyle
                } else if (r > headerRowCount && repeatingColumns.contains(c)) {
                    if (getRow(r).getCell(c).toString() == getRow(r-1).getCell(c).toString()) {
                        cell.cellStyle = repeatedGroupRowCellStyle
                    }
                }
            }
            previousKey = currentKey
        }
        // Unlike defaultFormatData, this bordered closing row is added even when the sheet holds
        // only the header.
        val newRowAtEnd = createRow(lastRowNum+1)
        (0 until getRow(0).lastCellNum).forEach { c ->
            val cell = newRowAtEnd.createCell(c)
            cell.cellStyle = firstGroupRowCellStyle
        }
    }

    fun writeWorkbookToFile(workbook: XSSFWorkbook, filePath: String, keepWorkbookOpen: Boolean = false) {
        File(filePath).apply {
            // A bare file name has no parent, so no directory is made.
            parentFile?.mkdirs()
            FileOutputStream(this).use {
                workbook.write(it)
                // The stream is closed by use either way; if write throws, the workbook close is
                // skipped and the exception propagates.
                if (!keepWorkbookOpen) {
                    workbook.close()
                }
            }
        }
    }

}
