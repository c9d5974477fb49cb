/*
 * Builds an XLSX workbook from reportParts by finalizing each overview and detail part, then
 * adding it as its own sheet.
 */
package io.torravex.reporting.report

import org.apache.poi.xssf.usermodel.XSSFWorkbook

interface XlsxReport : Report {

    fun createWorkbook(): XSSFWorkbook {
        val workbook = XSSFWorkbook()

        reportParts.forEach {
            val (sheetName, sheets) = it
            val (overviewSheet, detailSheet) = sheets

            // Parts that are not XlsxReportPart, and a null detail part, are skipped and get no
            // sheet.
            if (overviewSheet is XlsxReportPart) {
                overviewSheet.finalizePart()
                overviewSheet.addSheetToWorkbook(workbook, sheetName)
            }

            if (detailSheet is XlsxReportPart) {
                detailSheet.finalizePart()
                // For example, entry "Sales" yields sheets "Sales" and "Sales (Detail)"; two
                // entries with the same name make createSheet throw.
                detailSheet.addSheetToWorkbook(workbook, "$sheetName (Detail)")
            }
        }

        return workbook
    }
}
