/*
 * Tests the reporting layer on a projected household and on hand-built data. The companion builds
 * a married couple with a net monthly salary, a portfolio, a living expense and taxes, and
 * projects it monthly once, lazily, for all tests. The tests turn these periods into workbooks
 * through ProjectionReportImpl and read back sheet names, header layout, styles and yearly totals.
 * Other tests check the bookings part on hand-made periods, the flattened household, the PlantUML
 * object diagram and caller-defined Markdown and Xlsx report parts. Tests that need other holdings
 * build their own household rather than changing the shared one.
 */
package io.torravex.reporting

import io.torravex.compo.ValueProviders
import io.torravex.engine.Booking
import io.torravex.engine.HoldingPeriod
import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionPeriod
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.CivilStatus
import io.torravex.enums.Gender
import io.torravex.enums.Periodicity
import io.torravex.env.Timeseries
import io.torravex.holding.impl.ch.ChSalary
import io.torravex.holding.impl.ch.ChTax
import io.torravex.holding.impl.core.AssetAllocation
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Expense
import io.torravex.holding.impl.core.Investment
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.rates
import io.torravex.reporting.report.FieldGroup
import io.torravex.reporting.report.MarkdownReport
import io.torravex.reporting.report.MarkdownReportPart
import io.torravex.reporting.report.ReportPart
import io.torravex.reporting.report.XlsxReport
import io.torravex.reporting.report.XlsxReportPart
import io.torravex.reporting.report.impl.FlattenedHouseholdImpl
import io.torravex.reporting.report.impl.ProjectionReportImpl
import io.torravex.reporting.report.impl.ProjectionReportPartBookingsImpl
import io.torravex.reporting.report.impl.ProjectionReportPartObjectDiagramImpl
import io.torravex.reporting.utils.PlantUmlUtils
import io.torravex.reporting.utils.XlsxUtils
import io.torravex.stubs.StandInChTaxService
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ReportingTest {

    companion object {
        /**
         * All projections in this class use these rates.
         */
        private val environment = rates(bond = 1.5, cashCredit = 0.5, cashDebit = 4.0, dividend = 2.5, capitalGain = 4.0)

        /**
         * With couple false, ben is null, anna is single and owns the salary; extra holdings come
         * after the four fixed ones.
         */
        fun household(couple: Boolean = true, extra: List<Expense> = emptyList()): Household {
            val anna = Person.build("anna", SimDate.of(1975, 3), Gender.FEMALE)
            val ben = if (couple) Person.build("ben", SimDate.of(1973, 9), Gender.MALE) else null
            return Household.build(
                zip = Timeseries.constValue("8001"),
                civilStatus = Timeseries.constValue(if (couple) CivilStatus.MARRIED else CivilStatus.SINGLE),
                partner1 = anna, partner2 = ben,
                reconDate = SimDate.of(2025, 12),
                holdings = listOf(
                    ChSalary("salary", ben ?: anna, ChTax.SalaryPrimary, endDate = SimDate.of(2035, 12), amount = Timeseries.constValue(7_000.0),
                        periodicity = Periodicity.MONTHLY, isGross = false),
                    Investment("portfolio", owner = anna, reconBalance = 100_000.0, assetAllocation = AssetAllocation(10.0, 30.0, 60.0)),
                    Expense("living", amount = ValueProviders.constValue(48_000.0)),
                    ChTax("taxes")
                ) + extra,
                internalCash = BankAccount("#internalCash", reconBalance = 20_000.0),
                bufferInvestment = Investment("#bufferInvestment", reconBalance = 10_000.0, assetAllocation = AssetAllocation(20.0, 80.0, 0.0)),
                targetCashBalance = 20_000.0
            )
        }

        /**
         * By default the projection runs monthly from the reconciliation date 2025.12 to 2027.06.
         */
        fun project(household: Household, end: SimDate = SimDate.of(2027, 6), periodicity: Periodicity = Periodicity.MONTHLY): List<ProjectionPeriod> =
            runBlocking {
                ProjectionEngine.build(StandInChTaxService()).createRun(household, end, periodicity, environment).projection.toList()
            }

        fun readBack(file: File): XSSFWorkbook {
            // Apache POI refuses zip entries that inflate beyond its ratio limit as a zip bomb;
            // the lower limit lets highly compressible sheets be read back.
            ZipSecureFile.setMinInflateRatio(0.0001)
            return XSSFWorkbook(file)
        }

        private val coupleHousehold = household()
        /**
         * Being lazy, the projection runs once, on first use, and every test reading
         * monthlyPeriods shares the result.
         */
        private val monthlyPeriods by lazy { project(coupleHousehold) }

        /**
         * Returns an empty string for a missing row or cell, so rowsWhere can scan gaps; style has
         * no such guard and throws on a missing row.
         */
        fun XSSFSheet.text(r: Int, c: Int): String = getRow(r)?.getCell(c)?.toString() ?: ""
        fun XSSFSheet.style(r: Int, c: Int): XSSFCellStyle = getRow(r).getCell(c).cellStyle
        /**
         * Row indices from 0 through lastRowNum inclusive whose text in column c starts with
         * prefix.
         */
        fun XSSFSheet.rowsWhere(c: Int, prefix: String) = (0..lastRowNum).filter { text(it, c).startsWith(prefix) }
    }

    @Test
    fun `workbook of a projection opens with six filled sheets`(@TempDir dir: File) {
        // The folders in this path do not exist yet, so the write must create them.
        val file = File(dir, "missing/folder/report.xlsx")
        XlsxUtils.writeWorkbookToFile(ProjectionReportImpl("t", coupleHousehold, monthlyPeriods).createWorkbook(), file.path)
        readBack(file).use { wb ->
            assertEquals(listOf("Movements (yearly)", "Bookings (yearly)", "Movements (monthly)", "Bookings (monthly)", "Household", "Object Diagram"),
                (0 until wb.numberOfSheets).map { wb.getSheetName(it) })
            // only booked holdings, cash and buffer first
            val movements = wb.getSheet("Movements (monthly)")
            // Each holding's name sits in one cell of its column block; the blank cells of the
            // block are filtered out.
            assertEquals(listOf("#externalCash", "#internalCash", "#bufferInvestment", "portfolio"),
                movements.getRow(0).map { it.toString() }.filter { it.isNotEmpty() })
            // lastRowNum is zero-based: two header rows at 0 and 1, then one row per period, so
            // the last index is size + 1.
            assertEquals(monthlyPeriods.size + 1, movements.lastRowNum)
            // lastCellNum is one past the last cell index, so subtracting 1 gives the outermost
            // column, whose right border is checked.
            val lastColumn = movements.getRow(1).lastCellNum - 1
            assertEquals(BorderStyle.THIN, movements.style(2, lastColumn).borderRight)
            val bookings = wb.getSheet("Bookings (monthly)")
            assertEquals("Date", bookings.text(1, 0))
            // The holding columns of the bookings sheet begin at column 9.
            assertEquals("#externalCash", bookings.text(0, 9))
            assertTrue(bookings.lastRowNum > 10)
            val salaryRow = bookings.rowsWhere(4, "salary").first()
            // The format shows positives and negatives without decimals and a zero as a dash.
            assertEquals("#,##0;-#,##0;\"-\"", bookings.style(salaryRow, 9).dataFormatString)
            val household = wb.getSheet("Household")
            assertEquals("itemHierarchy", household.text(0, 0))
            assertTrue(household.lastRowNum > 50)
            // argbHex carries an alpha prefix, so only the last six hex digits are compared.
            assertEquals("C0C0C0", household.style(0, 0).fillForegroundColorColor.argbHex.takeLast(6))
            val picture = wb.getSheet("Object Diagram").drawingPatriarch.shapes.single() as org.apache.poi.xssf.usermodel.XSSFPicture
            // The first four bytes are the PNG file signature, so the diagram is embedded as a PNG
            // picture.
            assertEquals("89504e47", picture.pictureData.data.take(4).joinToString("") { "%02x".format(it) })
        }
        // Each flag adds one optional sheet at the end, so with both off four sheets remain.
        fun sheets(household: Boolean, diagram: Boolean) = ProjectionReportImpl("t", coupleHousehold, monthlyPeriods, household, diagram)
            .createWorkbook().let { wb -> (0 until wb.numberOfSheets).map { wb.getSheetName(it) } }
        assertEquals(4, sheets(false, false).size)
        assertEquals("Object Diagram", sheets(false, true).last())
        assertEquals("Household", sheets(true, false).last())
    }

    @Test
    fun `sheets share one cell style per look`() {
        val wb = ProjectionReportImpl("t", coupleHousehold, monthlyPeriods, false, false).createWorkbook()
        // A bound of 100 holds only if cells of the same look reuse one style; the message shows
        // the actual count.
        assertTrue(wb.numCellStyles < 100, "${wb.numCellStyles} cell styles")
    }

    @Test
    fun `yearly sheets aggregate the months of each year`() {
        val wb = ProjectionReportImpl("t", coupleHousehold, monthlyPeriods, false, false).createWorkbook()
        val monthly = wb.getSheet("Movements (monthly)")
        val yearly = wb.getSheet("Movements (yearly)")
        // Data rows start at 2 after the two header rows; the partial year 2027, ending 2027.06,
        // still gets a row dated 2027.12.
        assertEquals(listOf("2025.12", "2026.12", "2027.12"), (2..yearly.lastRowNum).map { yearly.text(it, 0) })
        val months2026 = monthly.rowsWhere(0, "2026.")
        val year2026 = yearly.rowsWhere(0, "2026.").single()
        fun num(sheet: XSSFSheet, r: Int, c: Int) = sheet.getRow(r).getCell(c).numericCellValue
        // Each holding takes a block of six columns after the date column, starting at 1, 7, 13
        // and 19; the block starts with the balance, offsets 2 to 4 hold flows and offset 5 the
        // performance checked in the next test.
        for (holdingStart in listOf(1, 7, 13, 19)) {
            // balance of the last month, flows summed
            assertEquals(num(monthly, months2026.last(), holdingStart), num(yearly, year2026, holdingStart), 1e-6)
            // A yearly flow is the sum of that year's twelve monthly rows, while the yearly
            // balance equals the last month's.
            for (flow in 2..4) assertEquals(months2026.sumOf { num(monthly, it, holdingStart + flow) }, num(yearly, year2026, holdingStart + flow), 1e-6)
        }
        val monthlyBookings = wb.getSheet("Bookings (monthly)")
        val yearlyBookings = wb.getSheet("Bookings (yearly)")
        // In the bookings sheets column 0 holds the date, column 4 the holding text matched here
        // and column 2 the amount; 2026 must give exactly one yearly salary row.
        val salary2026 = yearlyBookings.rowsWhere(4, "salary").single { yearlyBookings.text(it, 0) == "2026.12" }
        assertEquals(monthlyBookings.rowsWhere(4, "salary").filter { monthlyBookings.text(it, 0).startsWith("2026") }
            .sumOf { num(monthlyBookings, it, 2) }, num(yearlyBookings, salary2026, 2), 1e-6)
    }

    @Test
    fun `yearly Performance covers the same months as In, Out and Gain`() {
        val wb = ProjectionReportImpl("t", coupleHousehold, monthlyPeriods, false, false).createWorkbook()
        val (monthly, yearly) = listOf("monthly", "yearly").map { wb.getSheet("Movements ($it)") }
        fun num(sheet: XSSFSheet, r: Int, c: Int) = sheet.getRow(r).getCell(c).numericCellValue
        // Columns 6, 12, 18 and 24 are the performance column of each holding block; the yearly
        // value must equal the sum of its months.
        for (c in listOf(6, 12, 18, 24)) assertEquals(monthly.rowsWhere(0, "2026.").sumOf { num(monthly, it, c) }, num(yearly, yearly.rowsWhere(0, "2026.").single(), c), 1e-6)
    }

    @Test
    fun `a holding missing from the first period keeps its columns in the movements sheet`() {
        val cash = coupleHousehold.internalCash
        // Internal cash is taken out of the first period only; the later periods are kept as they
        // are.
        val periods = monthlyPeriods.mapIndexed { i, p -> if (i == 0) p.copy(holdings = p.holdings - cash) else p }
        val sheet = ProjectionReportImpl("t", coupleHousehold, periods, false, false).createWorkbook().getSheet("Movements (monthly)")
        assertEquals(listOf("#externalCash", "#internalCash", "#bufferInvestment", "portfolio"),
            sheet.getRow(0).map { it.toString() }.filter { it.isNotEmpty() })
        // Column 7 is the internal cash balance: empty in row 2, the first period, and filled from
        // row 3 on.
        assertEquals("", sheet.text(2, 7))
        assertEquals(periods[1].holdings[cash]!!.balance, sheet.getRow(3).getCell(7).numericCellValue)
        assertEquals(periods[1].holdings[coupleHousehold.bufferInvestment]!!.balance, sheet.getRow(3).getCell(13).numericCellValue)
    }

    @Test
    fun `bookings of one set give one row, counter booking attached`() {
        val household = household()
        val cash = household.internalCash
        val portfolio = household.getHoldingByTag("portfolio")!!
        // Returns one set of two opposite bookings on the same date, cash giving the amount and
        // the portfolio receiving it, each naming the other holding.
        fun transfer(month: Int, amount: Double) = SimDate.of(2026, month).let { d -> listOf(
            Booking.Lifecycle(cash, d, BookingKind.TRANSFER, -amount, portfolio, portfolio, "contribution"),
            Booking.Lifecycle(portfolio, d, BookingKind.TRANSFER, amount, cash, portfolio, "contribution")) }
        // January holds one transfer of 100 and February two, of 100 and 50, so there are three
        // sets over two periods.
        val periods = listOf(transfer(1, 100.0), transfer(2, 100.0) + transfer(2, 50.0)).mapIndexed { i, bookings ->
            val d = SimDate.of(2026, i + 1)
            // The holding periods carry only date and holding, the period balance is 0.0 and there
            // is no tax info.
            ProjectionPeriod(d, bookings.toMutableList(), mapOf(cash to HoldingPeriod(d, cash), portfolio to HoldingPeriod(d, portfolio)), 0.0, null)
        }
        val holdings = listOf(cash, portfolio)
        fun sheet(yearly: Boolean) = ProjectionReportPartBookingsImpl(periods, holdings, yearly).addSheetToWorkbook(XSSFWorkbook(), "b")
        val monthly = sheet(false)
        // three sets of two bookings each; cash diff/sum in columns 9/10, portfolio in 11/12
        assertEquals(listOf("1.0", "2.0", "3.0"), (2..4).map { monthly.text(it, 8) })
        assertEquals(listOf("-100.0", "-100.0", "100.0", "100.0"), (9..12).map { monthly.text(2, it) })
        // The sums run on: cash -100, -200, then -250 after the third set, and the portfolio
        // mirrors it with 250.
        assertEquals(listOf("-50.0", "-250.0", "50.0", "250.0"), (9..12).map { monthly.text(4, it) })
        assertEquals(4, monthly.lastRowNum)
        val yearly = sheet(true)
        // The yearly sheet folds all three sets into one row for 2026.12 holding the cash total of
        // -250.
        assertEquals(listOf("2026.12", "#internalCash", "-250.0"), (0..2).map { yearly.text(2, it) })
        assertEquals(2, yearly.lastRowNum)
    }

    @Test
    fun `equal bookings triggered by two holdings keep a row each`() {
        // The insurance has the same amount as living, so its bookings differ from living's only
        // in the holding that triggers them.
        val household = household(extra = listOf(Expense("insurance", amount = ValueProviders.constValue(48_000.0))))
        val sheet = ProjectionReportImpl("t", household, project(household), false, false).createWorkbook().getSheet("Bookings (monthly)")
        assertEquals(sheet.rowsWhere(4, "living").size, sheet.rowsWhere(4, "insurance").size)
    }

    @Test
    fun `household flattens into levels`() {
        fun flat(couple: Boolean) = FlattenedHouseholdImpl(household(couple)).getRepresentation()
        // Reading the lazy property forces the projection before the shared household is flattened
        // below.
        monthlyPeriods // compos exist once projected
        val couple = FlattenedHouseholdImpl(coupleHousehold).getRepresentation()
        val level1 = couple.filter { it.level == 1 }.map { it.fieldName }
        // Holdings are numbered from 1 in their list order; the three special holdings come before
        // them.
        assertEquals(listOf("household", "partners[1]", "partners[2]", "bufferInvestment", "internalCash", "externalCash",
            "holdings[1]", "holdings[2]", "holdings[3]", "holdings[4]"), level1)
        assertEquals(listOf("overview", "partners", "holdings"), couple.filter { it.level == 0 }.map { it.fieldName })
        // Without a second partner no partners[2] entry appears.
        assertFalse("partners[2]" in flat(false).map { it.fieldName })
        // back-references are left out
        assertFalse(couple.any { it.parents.any { p -> p.name == "holdings" } && it.fieldName in setOf("household", "holding") })
        // an empty field is grouped by its declared type
        fun group(parent: String, field: String) = couple.single { it.parents.last().name == parent && it.fieldName == field }.fieldGroup
        // deathDate is not given for the partner and is grouped as BASE by its declared type.
        assertEquals(FieldGroup.BASE, group("partners[1]", "deathDate"))
        // The buffer investment has no owner, yet owner is grouped as COMPOUND by its declared
        // type.
        assertEquals(FieldGroup.COMPOUND, group("bufferInvestment", "owner"))
        // lambdas print as a label
        assertFalse(couple.any { "\$\$Lambda" in it.fieldValue })
        assertTrue(couple.any { it.fieldValue == "{Lambda/function}" })
    }

    @Test
    fun `object diagram source holds household, partners, cash and holdings with owners and compos`() {
        val source = ProjectionReportPartObjectDiagramImpl(coupleHousehold).sourceString
        // Partners appear under aliases made from their names, holdings under numbered aliases;
        // dotted links join ben to the first holding (salary) and anna to the second (portfolio),
        // and *-- links the portfolio's compo.
        for (line in listOf("@startuml", "map \"partner2\" as fchh_pben", "**#**internalCash", "**#**bufferInvestment",
            "fchh_pben .. fchh_h1", "fchh_panna .. fchh_h2", "fchh_h2c *-- fchh_h2_c1", "@enduml"))
            assertTrue(line in source, line)
        assertFalse("partner2" in ProjectionReportPartObjectDiagramImpl(household(false)).sourceString)
        val svg = PlantUmlUtils.generateSvg(source)
        assertTrue("portfolio" in svg && "living" in svg, "diagram rendered")
        // Splitting on non-word characters makes "dot" match only as a whole word, not inside
        // other words.
        assertFalse("Graphviz" in svg || "dot" in svg.lowercase().split(Regex("\\W+")), "no Graphviz error")
    }

    @Test
    fun `PlantUML source renders to PNG, SVG and an SVG file`(@TempDir dir: File) {
        val source = "@startuml\nAlice -> Bob: hello\n@enduml\n"
        // The PNG file signature again.
        assertEquals("89504e47", PlantUmlUtils.generatePng(source).take(4).joinToString("") { "%02x".format(it) })
        assertTrue("hello" in PlantUmlUtils.generateSvg(source))
        // The parent folders are missing here too and must be created by the write.
        val file = File(dir, "missing/folder/d.svg")
        PlantUmlUtils.writeAsSvgFile(source, file.path)
        assertTrue("<svg" in file.readText() && "hello" in file.readText())
    }

    /**
     * The property names match the header field names of the parts below.
     */
    class Total(val name: String, val amount: Double) : ReportPart.DataRecord()
    class Item(val owner: String, val item: String, val amount: Double) : ReportPart.DataRecord()

    /**
     * A Markdown-only part: its records stay empty until finalizePart fills them.
     */
    class TotalsPart : MarkdownReportPart {
        override val headerFields = listOf(ReportPart.HeaderField("name"), ReportPart.HeaderField("amount"))
        override var dataRecords = listOf<ReportPart.DataRecord>()
        override fun finalizePart() { dataRecords = listOf(Total("Anna B.", 12.0), Total("Ben", 9.0)) }
    }

    /**
     * owner is grouped, which gives one Markdown section per owner and a top border per group in
     * the sheet; item is repeated, so an item equal to the row above is shown dimmed.
     */
    class ItemsPart : MarkdownReportPart, XlsxReportPart {
        override val headerFields = listOf(ReportPart.HeaderField("owner", grouped = true),
            ReportPart.HeaderField("item", repeated = true), ReportPart.HeaderField("amount"))
        override var dataRecords = listOf<ReportPart.DataRecord>()
        override fun finalizePart() { dataRecords = listOf(Item("Anna B.", "car", 5.0), Item("Anna B.", "car", 7.0), Item("Ben", "boat", 9.0)) }
    }

    @Test
    fun `markdown pages and detail sheets from caller parts`() {
        // Each title maps to a main part and an optional detail part; "Other" has a bare part and
        // no detail, and gives no page, as single() below requires.
        val report = object : MarkdownReport, XlsxReport {
            override val reportParts = listOf(
                "Totals" to (TotalsPart() as ReportPart to ItemsPart() as ReportPart?),
                "Other" to (object : ReportPart {} to null))
        }
        val page = report.createPages().single()
        assertEquals("Totals", page.title)
        assertTrue(page.content.startsWith("---\ntitle: Totals\n"))
        // Owner names link to anchors in lower case with the space and dot removed, so "Anna B."
        // becomes annab.
        for (text in listOf("| name | amount |\n| --- | --- |\n| [Anna B.](#annab) | 12.0 |\n| [Ben](#ben) | 9.0 |",
            "## <a id=\"annab\"></a> Anna B.\n\n| item | amount |\n| --- | --- |\n| car | 5.0 |\n| car | 7.0 |\n",
            "## <a id=\"ben\"></a> Ben\n\n| item | amount |\n| --- | --- |\n| boat | 9.0 |\n"))
            assertTrue(text in page.content, text)
        // The owner sections follow the order of the records.
        assertTrue(page.content.indexOf("annab\"") < page.content.indexOf("ben\""))

        // the detail sheet: header, a top border per owner group, repeated items dimmed
        val wb = report.createWorkbook()
        // Only the detail part is an XlsxReportPart, so the workbook holds one sheet named after
        // the title with " (Detail)".
        assertEquals(listOf("Totals (Detail)"), (0 until wb.numberOfSheets).map { wb.getSheetName(it) })
        val sheet = wb.getSheetAt(0)
        assertEquals(listOf("owner", "item", "amount"), sheet.getRow(0).map { it.toString() })
        // Rows 1 and 3 start the groups of Anna B. and Ben and get a top border, row 2 continues
        // Anna B.'s group and gets none, and row 4 after the last record also has one.
        assertEquals(listOf(BorderStyle.THIN, BorderStyle.NONE, BorderStyle.THIN, BorderStyle.THIN), (1..4).map { sheet.style(it, 2).borderTop })
        // Row 2 repeats "car", so the item cell gets the dim font, while the amount cell in that
        // row keeps its normal color.
        assertEquals("D9D9D9", sheet.style(2, 1).font.xssfColor.argbHex.takeLast(6))
        assertEquals(null, sheet.style(2, 2).font.xssfColor?.argbHex?.takeIf { it.endsWith("D9D9D9") })
    }
}
