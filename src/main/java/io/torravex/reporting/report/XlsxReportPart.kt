/*
 * Writes one report part into a new worksheet, either as a PNG rendered from PlantUML source or as
 * a table. For a table, the header row holds the headerFields names, each data record adds one row
 * read by reflection, and XlsxUtils then applies header styling, column sizing and data formatting
 * in that order.
 */
package io.torravex.reporting.report

import io.torravex.reporting.utils.PlantUmlUtils
import io.torravex.reporting.utils.XlsxUtils

import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFClientAnchor
import org.apache.poi.xssf.usermodel.XSSFCreationHelper
import org.apache.poi.xssf.usermodel.XSSFDrawing
import org.apache.poi.xssf.usermodel.XSSFPicture
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

interface XlsxReportPart : ReportPart {

    fun addSheetToWorkbook(workbook: XSSFWorkbook, name: String): XSSFSheet {
        val worksheet = workbook.createSheet(name)

        // Diagram parts get only the picture, and their headerFields and dataRecords are ignored.
        if (this is PlantUmlReportPart) {
            // Generate the PNG image as byte array from a PlantUML character sequence.
            val diagramPng = PlantUmlUtils.generatePng(this.sourceString)

            val pictureIdx = worksheet.workbook.addPicture(diagramPng, Workbook.PICTURE_TYPE_PNG)
            val helper: XSSFCreationHelper = worksheet.workbook.creationHelper
            val drawing: XSSFDrawing = worksheet.createDrawingPatriarch()
            val anchor: XSSFClientAnchor = helper.createClientAnchor()
            // Zero-based column 1 and row 1 place the image at cell B2, and resize() keeps its
            // native size.
            anchor.setCol1(1)
            anchor.row1 = 1
            val pict: XSSFPicture = drawing.createPicture(anchor, pictureIdx)
            pict.resize()

        } else {
            val headerFields = this.headerFields
            with(XlsxUtils) { worksheet.addRow(headerFields.map { it.name }) }

            // Values are taken in the order of the record's primary constructor parameters
            this.dataRecords.forEach { row ->
                val orderedRowData = row::class.primaryConstructor!!.parameters
                    .map { instanceProperty ->
                        (row::class.declaredMemberProperties.find { dataClassProperty -> dataClassProperty.name == instanceProperty.name }
                            as KProperty1<ReportPart.DataRecord, *>)
                            .get(row)
                    }

                // Values follow primary-constructor parameter order, and a parameter with no
                // declared property of the same name makes the cast throw.
                with(XlsxUtils) { worksheet.addRow(orderedRowData) }
            }

            // Runs after all rows exist, so sizing and formatting cover the data.
            with(XlsxUtils) {
                worksheet.defaultHeader()
                worksheet.defaultSizeColumns(ignoreHeaderRow = true)
                worksheet.defaultFormatData(headerFields)
            }
        }

        return worksheet
    }
}
