/*
 * Turns a household into one XLSX worksheet with one row per record of its flattened form. The
 * constructor flattens the household once and finds the deepest level, and the column layout and
 * the column indexes used later all follow from that. addSheetToWorkbook writes the header and
 * data rows first, then styles and sizes them, then groups and collapses columns and rows. The
 * styling and grouping steps read each record's level back from the written level cells, so they
 * only work after addData has filled the sheet.
 */
package io.torravex.reporting.report.impl

import io.torravex.household.Household
import io.torravex.reporting.report.XlsxReportPart
import io.torravex.reporting.utils.XlsxUtils.Colors
import io.torravex.reporting.utils.XlsxUtils.addRow
import io.torravex.reporting.utils.XlsxUtils.defaultHeader
import io.torravex.reporting.utils.XlsxUtils.defaultSizeColumns
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ProjectingReportPartHouseholdImpl(
    household: Household
) : XlsxReportPart {

    // Data ---------------------------------------------------------------------------------------------------------

    private val flatHousehold = FlattenedHouseholdImpl(household).getRepresentation()

    /**
     * If the flattened household has no records, maxOf throws, so construction fails before any
     * sheet exists.
     */
    private val maxLevel = flatHousehold.maxOf { record -> record.level }

    // Column definitions -------------------------------------------------------------------------------------------

    private val columnHeaders = listOf("itemHierarchy", "level", "objectType", "fieldName") +
            (0 .. maxLevel).map { level -> "fieldLevel${level + 1}" } +
            listOf("listNr", "fieldValue", "fieldType", "fieldGroup")
    /**
     * With maxLevel 2 the headers are the four fixed names, fieldLevel1 to fieldLevel3, and then
     * the four trailing names. That puts level at 1, fieldLevel1 at 4, the end of the level
     * columns at 6 and fieldValue at 8.
     */
    private val fieldValueColumnNum = columnHeaders.indexOfFirst { colName -> colName == "fieldValue" }
    private val levelColumnNum = columnHeaders.indexOfFirst { colName -> colName == "level" }
    private val fieldLevelStartColumnNum = columnHeaders.indexOfFirst { colName -> colName.startsWith("fieldLevel1") }
    /**
     * This index is inclusive: the level columns span maxLevel + 1 columns, starting at
     * fieldLevelStartColumnNum.
     */
    private val fieldLevelEndColumnNum = fieldLevelStartColumnNum + maxLevel

    // Add report part to workbook ----------------------------------------------------------------------------------

    override fun addSheetToWorkbook(workbook: XSSFWorkbook, name: String) : XSSFSheet {
        // The steps below must run in this order, because format and the grouping steps read cells
        // that addHeader and addData wrote.
        val worksheet = workbook.createSheet(name)

        addHeader(worksheet)
        addData(worksheet)
        format(worksheet)

        collapseColumnGroups(worksheet)
        collapseRowGroups(worksheet)

        return worksheet
    }

    // Helper functions ---------------------------------------------------------------------------------------------

    private fun addHeader(sheet: XSSFSheet) {
        sheet.addRow(columnHeaders)
    }

    /**
     * Each row begins with a path built from the record's parents, where a parent with a list
     * number gets a bracketed suffix. For parents a and b with listNr 2, the path is "/a/b[2]".
     */
    private fun addData(sheet: XSSFSheet) {
        for (representation in flatHousehold) {

            sheet.addRow(
                listOf(
                    "/" + representation.parents.joinToString("/") { parent ->
                        "${parent.name}${if (parent.listNr != null) "[${parent.listNr}]" else ""}" },
                    representation.level,
                    representation.objectType,
                    representation.fieldName
                ) +
                (0 .. maxLevel).map { level ->
                    if (level == representation.level)
                        // The field name is placed only in the level column that matches the
                        // record's level, and the other level columns get null. This produces the
                        // staircase indentation that format relies on.
                        representation.fieldName
                    else
                        null
                } +
                listOf(
                    representation.listNr ?: "",
                    representation.fieldValue,
                    representation.fieldType,
                    representation.fieldGroup.toString()
                )
            )
        }
    }

    /**
     * lastColumn comes from the header row, so the styling loop further down covers every column
     * the header defines.
     */
    private fun format(sheet: XSSFSheet) {

        // Size

        val lastColumn = sheet.getRow(0).lastCellNum - 1

        sheet.defaultSizeColumns()

        var maxFieldLevelLength = 0

        for (currentRowNum in 1 .. sheet.lastRowNum) {

            for (currentColumnNum in fieldLevelStartColumnNum .. fieldLevelEndColumnNum) {

                val currentCell = sheet.getRow(currentRowNum).getCell(currentColumnNum)

                if (currentCell != null) {
                    // Text in a level column spills right across the 3-character columns that
                    // follow it, so only the part beyond them needs room in the last level column.
                    // With maxLevel 2 and a level-0 name of 10 characters, the name needs 10 − 2·3
                    // = 4 characters there.
                    val cellLength = currentCell.toString().length -
                            ((maxLevel - sheet.getRow(currentRowNum).getCell(levelColumnNum).numericCellValue.toInt()) * 3)

                    if (cellLength > maxFieldLevelLength) {
                        maxFieldLevelLength = cellLength
                    }
                }
            }
        }

        for (currentColumnNum in fieldLevelStartColumnNum until fieldLevelEndColumnNum) {
            // Column widths are in units of 1/256 of a character, so every level column except the
            // last is 3 characters wide.
            sheet.setColumnWidth(currentColumnNum, 3 * 256)
        }
        // The last level column takes the largest leftover length found above, so the deepest or
        // longest names fit without widening the other level columns.
        sheet.setColumnWidth(fieldLevelEndColumnNum, maxFieldLevelLength * 256)


        // Header

        sheet.defaultHeader()


        // Cells

        val valueFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.GREEN_LIGHTER_60)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val emptyValueFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.GREEN_LIGHTER_80)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val parentValueFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.WHITE_BG1_DARKER_5)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val overviewValueFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.TURQUOISE_LIGHTER_80)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val descriptionFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.WHITE_BG1_DARKER_5)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val level0SeparatorFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.WHITE_BG1_DARKER_25)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }
        val level1SeparatorFieldCellStyle: XSSFCellStyle = sheet.workbook.createCellStyle().apply {
            setFillForegroundColor(Colors.WHITE_BG1_DARKER_15)
            fillPattern = FillPatternType.SOLID_FOREGROUND
        }

        for (currentRowNum in 1 .. sheet.lastRowNum) {

            val recordLevel = sheet.getRow(currentRowNum).getCell(levelColumnNum).numericCellValue.toInt()

            for (currentColumnNum in fieldLevelStartColumnNum .. lastColumn) {

                // Missing cells are created here so that every cell from the first level column to
                // the last column gets a fill.
                val currentCell = sheet.getRow(currentRowNum).getCell(currentColumnNum)
                    ?: sheet.getRow(currentRowNum).createCell(currentColumnNum)

                // The first matching branch wins. Level-0 rows are filled entirely as separators.
                // In level-1 rows only the value column stands out. For deeper rows, level columns
                // to the left of the record's own level column use the separator fill. For a
                // level-2 record, fieldLevel1 and fieldLevel2 are separators, and the columns from
                // fieldLevel3 on use the description fill.
                currentCell.cellStyle = when {

                    // top part
                    currentColumnNum == 0 || recordLevel == 0 -> level0SeparatorFieldCellStyle

                    currentColumnNum == fieldValueColumnNum &&
                            recordLevel == 1 -> overviewValueFieldCellStyle

                    currentColumnNum == 1 ||
                            recordLevel == 1 -> level1SeparatorFieldCellStyle

                    // value field
                    currentColumnNum == fieldValueColumnNum ->
                        if (currentCell.toString().isEmpty())
                            emptyValueFieldCellStyle
                        else if (currentCell.toString() != "[...]" && currentCell.toString() != "{...}")
                            valueFieldCellStyle
                        else
                            parentValueFieldCellStyle

                    // descriptive fields #1: columns after the value field
                    currentColumnNum > fieldValueColumnNum -> descriptionFieldCellStyle

                    // descriptive fields #2: fieldLevels
                    currentColumnNum >= fieldLevelStartColumnNum + recordLevel -> descriptionFieldCellStyle
                    else -> level1SeparatorFieldCellStyle
                }
            }
        }
    }

    /**
     * Each column before the level columns becomes its own one-column group, and every such group
     * is collapsed.
     */
    private fun collapseColumnGroups(sheet: XSSFSheet) {
        for (col in 0 until fieldLevelStartColumnNum) {
            sheet.groupColumn(col, col)
            sheet.setColumnGroupCollapsed(col, true)
        }
    }

    /**
     * Walks down from startRowNum and groups each unbroken run of rows whose level is at least
     * minLevel, then collapses that run.
     */
    private fun groupRows(sheet: XSSFSheet, startRowNum: Int, minLevel: Int, levelColumnNum: Int) {

        var startGroupRowNum: Int? = null
        var currentLevel: Int
        var nextLevel: Int

        for (rowNum in startRowNum .. sheet.lastRowNum) {

            currentLevel = sheet.getRow(rowNum).getCell(levelColumnNum).numericCellValue.toInt()

            if (currentLevel >= minLevel) {

                if (startGroupRowNum == null)
                    startGroupRowNum = rowNum

                // On the last row the next level is taken as 0, which closes any run that is still
                // open at the end of the sheet.
                nextLevel = if (rowNum < sheet.lastRowNum) sheet.getRow(rowNum + 1).getCell(levelColumnNum).numericCellValue.toInt() else 0

                if (nextLevel < minLevel) {
                    sheet.groupRow(startGroupRowNum, rowNum)
                    sheet.setRowGroupCollapsed(startGroupRowNum, true)
                    startGroupRowNum = null
                }
            }
        }
    }

    /**
     * The calls run from the deepest level outward, which nests the outline. For rows 1–6 with
     * levels 1, 2, 3, 3, 2, 1, the first call groups rows 3–4 and the second groups rows 2–5. The
     * column index 1 passed here is the level column's position.
     */
    private fun collapseRowGroups(sheet: XSSFSheet) {

        // level 4+
        groupRows(sheet = sheet, startRowNum = 1, minLevel = 3, levelColumnNum = 1)

        // level 3+
        groupRows(sheet = sheet, startRowNum = 1, minLevel = 2, levelColumnNum = 1)
    }
}
