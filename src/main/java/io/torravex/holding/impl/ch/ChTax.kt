/*
 * Computes a household's yearly income, wealth and capital taxes inside a simulation. It does this
 * by sorting each lifecycle booking into a per-year IncomeTaxAggregation, then at year end passing
 * the rounded totals and taxable net wealth to a ChTaxService. onStartOfMonth switches aggregation
 * on at the first start of year and replaces the aggregation at each start of year. onBooking
 * fills the aggregation, and handleTaxes reads it and books the resulting taxes as negative cash
 * flows on the household's internal cash. The three callbacks share isActive and taxAggregation,
 * so a year's reset must come before its bookings, and handleTaxes must run before the next reset.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.engine.Booking
import io.torravex.engine.ProjectionListener
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.Holding
import io.torravex.holding.TaxHandler
import io.torravex.holding.base.HoldingBase
import io.torravex.holding.impl.core.Expense
import io.torravex.holding.impl.core.Income
import io.torravex.holding.impl.core.Investment
import io.torravex.holding.impl.core.RealEstate
import io.torravex.spi.ChTaxHouseholdInfo
import io.torravex.spi.ChTaxPersonalInfo
import io.torravex.spi.ChTaxService
import java.lang.Integer.parseInt
import java.lang.Math.rint

/**
 * An expense-typed holding that creates no compos of its own; partner2Expenses may be null, in
 * which case each of partner 2's occupation deductions falls back to 0.0.
 */
data class ChTax(
    override val tag: String,
    val householdExpenses: HouseholdExpenses = HouseholdExpenses(),
    val partner1Expenses: PersonalExpenses = PersonalExpenses(),
    val partner2Expenses: PersonalExpenses? = null
) : HoldingBase(tag = tag, productType = ProductType.EXPENSE), Contract, ProjectionListener, TaxHandler {
    
    override var startDate: SimDate? = null
        private set
    
    override var endDate: SimDate? = null
        private set
    
    // aggregation only starts with the first full year
    private var isActive = false
    
    /**
     * Replaced rather than cleared at each start of year; its fields hold raw sums until
     * handleTaxes rounds them in place.
     */
    var taxAggregation = IncomeTaxAggregation()
    
    init {
        generateTrace()
    }
    
    override fun createCompos(): List<FinancialCompo> = emptyList()
    
    override fun onStartOfMonth(date: SimDate) {
        // Once any start-of-year month is seen the flag stays true; because it is set before the
        // reset below, the first start of year both activates aggregation and begins a fresh one.
        isActive = isActive || date.isStartOfYear
        if (date.isStartOfYear)
            taxAggregation = IncomeTaxAggregation()
    }
    
    override fun onBooking(booking: Booking) {
        // Only lifecycle bookings count, and none before activation, so the partial first year
        // never reaches the tax service.
        if (isActive && booking is Booking.Lifecycle) {
            val bookingKind = booking.bookingKind
            val amount = booking.amount
            val holding = booking.holding
            val trigHolding = booking.trigHolding
            val trigCompo = booking.trigCompo
            val counterHolding = booking.counterHolding
            // Income side: only flows on external cash whose counterparty is not external cash
            // itself. Amounts are subtracted, so a negative booking raises the total; for example,
            // -5000 triggered by a ChSalary owned by partner1 adds 5000 to p1PrimarySalary.
            if (holding == household.externalCash && counterHolding != household.externalCash) {
                when {
                    // Salary and employee pillar-two savings are taken regardless of sign; any
                    // owner other than partner1 is credited to partner 2.
                    trigHolding is ChSalary ||
                            trigHolding is ChProjectingPillarTwoCapital && trigCompo == "employeeSavings" ->
                        if (trigHolding.owner == household.partner1)
                            taxAggregation.p1PrimarySalary -= amount
                        else
                            taxAggregation.p2PrimarySalary -= amount
                    // Branch order matters: an INTEREST or DIVIDEND booking triggered by an
                    // Income, pillar or RealEstate holding is caught by those earlier cases, not
                    // by the investment-income case.
                    amount < 0.0 -> when {
                        trigHolding is Income ->
                            if (trigHolding.hasTaxCode(AlimonyIncome))
                                taxAggregation.hhAlimonyIncome -= amount
                            else if (trigHolding.owner == household.partner1) {
                                if (trigHolding.hasTaxCode(SalaryPrimary))
                                    taxAggregation.p1PrimarySalary -= amount
                                else
                                    taxAggregation.p1SecondarySalary -= amount
                            } else {
                                if (trigHolding.hasTaxCode(SalaryPrimary))
                                    taxAggregation.p2PrimarySalary -= amount
                                else
                                    taxAggregation.p2SecondarySalary -= amount
                            }
                        trigHolding is ChPillarOne || trigHolding is ChPillarTwoPension ->
                            if (trigHolding.owner == household.partner1)
                                taxAggregation.p1PensionIncome -= amount
                            else
                                taxAggregation.p2PensionIncome -= amount
                        trigHolding is RealEstate ->
                            taxAggregation.hhRentalIncome -= amount
                        bookingKind == BookingKind.INTEREST || bookingKind == BookingKind.DIVIDEND ->
                            if (trigHolding !is ChPillarTwoCapital)
                                taxAggregation.hhInvestmentIncome -= amount
                    }
                }
            }
            // Deduction side: the same external-cash condition but positive amounts, which are
            // added as they stand; a positive INTEREST here is debt interest, while a negative one
            // above is investment income.
            if (holding == household.externalCash && counterHolding != household.externalCash && amount > 0.0)
                when {
                    trigHolding is RealEstate ->
                        taxAggregation.hhBuildingMaintenanceCosts += amount
                    trigHolding is Expense && trigHolding.hasTaxCode(AlimonyExpense) ->
                        taxAggregation.hhAlimonyExpense += amount
                    trigHolding is Expense && trigHolding.hasTaxCode(ExpenseRent) ->
                        taxAggregation.hhRentalExpense += amount
                    bookingKind == BookingKind.INTEREST ->
                        taxAggregation.hhDebtInterest += amount
                }
            // Positive transfers on pillar-two holdings are summed into hhPillar3aContributions;
            // negative ones become pension payments, attributed by the owner of trigHolding rather
            // than of the holding.
            if ((holding is ChPillarTwoCapital || holding is ChPillarTwoPension) && bookingKind == BookingKind.TRANSFER)
                if (amount > 0.0)
                    taxAggregation.hhPillar3aContributions += amount
                else if (trigHolding.owner == household.partner1)
                    taxAggregation.p1PensionPayment -= amount
                else
                    taxAggregation.p2PensionPayment -= amount
            // The same split applies to investments tagged with the 3a tax code, which are also
            // left out of taxable wealth.
            if (holding is Investment && holding.hasTaxCode(Investment3a) && bookingKind == BookingKind.TRANSFER)
                if (amount > 0.0)
                    taxAggregation.hhPillar3aContributions += amount
                else if (trigHolding.owner == household.partner1)
                    taxAggregation.p1PensionPayment -= amount
                else
                    taxAggregation.p2PensionPayment -= amount
        }
    }
    
    override fun handleTaxes(date: SimDate, taxService: ChTaxService) {
        // Runs only at end of year after activation; rint rounds halves to even, so 1234.5 becomes
        // 1234.0 and 1235.5 becomes 1236.0.
        if (isActive && date.isEndOfYear) {
            taxAggregation.p1PrimarySalary = rint(taxAggregation.p1PrimarySalary)
            taxAggregation.p1SecondarySalary = rint(taxAggregation.p1SecondarySalary)
            taxAggregation.p1PensionIncome = rint(taxAggregation.p1PensionIncome)
            taxAggregation.p1PensionPayment = rint(taxAggregation.p1PensionPayment)
            taxAggregation.p2PrimarySalary = rint(taxAggregation.p2PrimarySalary)
            taxAggregation.p2SecondarySalary = rint(taxAggregation.p2SecondarySalary)
            taxAggregation.p2PensionIncome = rint(taxAggregation.p2PensionIncome)
            taxAggregation.p2PensionPayment = rint(taxAggregation.p2PensionPayment)
            taxAggregation.hhInvestmentIncome = rint(taxAggregation.hhInvestmentIncome)
            taxAggregation.hhInvestmentIncomeParticipations = rint(taxAggregation.hhInvestmentIncomeParticipations)
            taxAggregation.hhAlimonyIncome = rint(taxAggregation.hhAlimonyIncome)
            taxAggregation.hhAlimonyExpense = rint(taxAggregation.hhAlimonyExpense)
            taxAggregation.hhRentalExpense = rint(taxAggregation.hhRentalExpense)
            taxAggregation.hhRentalIncome = rint(taxAggregation.hhRentalIncome)
            taxAggregation.hhDebtInterest = rint(taxAggregation.hhDebtInterest)
            taxAggregation.hhBuildingMaintenanceCosts = rint(taxAggregation.hhBuildingMaintenanceCosts)
            taxAggregation.hhPillar3aContributions = rint(taxAggregation.hhPillar3aContributions)
            val partner1 = household.partner1
            val partner2 = household.partner2

            // Alimony paid is folded into the other household expenses rather than passed on its
            // own; wealth is summed from balances at the moment of this call.
            val householdInfo = ChTaxHouseholdInfo(
                    taxAggregation.hhAlimonyIncome,
                    householdExpenses.insurance,
                    householdExpenses.childCareCosts,
                    householdExpenses.other + taxAggregation.hhAlimonyExpense,
                    taxAggregation.hhRentalExpense,
                    taxAggregation.hhInvestmentIncome,
                    taxAggregation.hhRentalIncome,
                    taxAggregation.hhDebtInterest,
                    taxAggregation.hhBuildingMaintenanceCosts,
                    taxAggregation.hhPillar3aContributions,
                    taxableNetWealth())
            // Occupation deductions are claimed only when the matching salary total is positive,
            // so a partner with only pension income claims none even though pension income is
            // added to primaryNetIncome.
            val p1HasPrimaryIncome = taxAggregation.p1PrimarySalary > 0.0
            val p1HasSecondaryIncome = taxAggregation.p1SecondarySalary > 0.0
            val partner1Info = ChTaxPersonalInfo(
                    partner1.getAgeAt(date),
                    household.partner1.religiousAffiliation,
                    primaryOccupationMealCosts = if (p1HasPrimaryIncome) partner1Expenses.primaryOccupationMealCosts else 0.0,
                    primaryOccupationTravelCosts = if (p1HasPrimaryIncome) partner1Expenses.primaryOccupationTravelCosts else 0.0,
                    primaryOccupationOtherExpenses = if (p1HasPrimaryIncome) partner1Expenses.primaryOccupationOtherExpenses else 0.0,
                    secondaryOccupationExpenses = if (p1HasSecondaryIncome) partner1Expenses.secondaryOccupationExpenses else 0.0,
                    primaryNetIncome = taxAggregation.p1PrimarySalary + taxAggregation.p1PensionIncome,
                    secondaryNetIncome = taxAggregation.p1SecondarySalary,
                    pensionPayment = taxAggregation.p1PensionPayment)
            val p2HasPrimaryIncome = taxAggregation.p2PrimarySalary > 0.0
            val p2HasSecondaryIncome = taxAggregation.p2SecondarySalary > 0.0
            // partner2Info is null when the household has no partner2; with a partner2 but no
            // partner2Expenses, every deduction is 0.0.
            val partner2Info = partner2?.run {
                ChTaxPersonalInfo(
                        getAgeAt(date),
                        religiousAffiliation,
                        primaryOccupationMealCosts = if (p2HasPrimaryIncome) partner2Expenses?.primaryOccupationMealCosts ?: 0.0 else 0.0,
                        primaryOccupationTravelCosts = if (p2HasPrimaryIncome) partner2Expenses?.primaryOccupationTravelCosts ?: 0.0 else 0.0,
                        primaryOccupationOtherExpenses = if (p2HasPrimaryIncome) partner2Expenses?.primaryOccupationOtherExpenses ?: 0.0 else 0.0,
                        secondaryOccupationExpenses = if (p2HasSecondaryIncome) partner2Expenses?.secondaryOccupationExpenses ?: 0.0 else 0.0,
                        primaryNetIncome = taxAggregation.p2PrimarySalary + taxAggregation.p2PensionIncome,
                        secondaryNetIncome = taxAggregation.p2SecondarySalary,
                        pensionPayment = taxAggregation.p2PensionPayment)
            }
            // The zip value must parse as an integer or parseInt throws NumberFormatException; the
            // last argument passes an empty list.
            val taxResult = taxService.getDetailedTaxes(
                    date.year,
                    parseInt(household.zip.getValue(date)),
                    household.civilStatus.getValue(date),
                    householdInfo,
                    partner1Info,
                    partner2Info,
                    emptyList())
            // results is asserted non-null and throws if absent; each tax is booked as a negative
            // cash flow only when positive, so a zero or negative result books nothing.
            if (taxResult.results!!.incomeTax.totalTax > 0.0)
                household.internalCash.bookCashflow(date, BookingKind.CASHFLOW, -taxResult.results.incomeTax.totalTax, this, "incomeTax")
            if (taxResult.results.wealthTax.totalTax > 0.0)
                household.internalCash.bookCashflow(date, BookingKind.CASHFLOW, -taxResult.results.wealthTax.totalTax, this, "wealthTax")
            if (taxResult.results.capitalTax.totalTax > 0.0)
                household.internalCash.bookCashflow(date, BookingKind.CASHFLOW, -taxResult.results.capitalTax.totalTax, this, "capitalTax")
        }
    }
    
    /**
     * internalCash and the buffer investment are appended to the holdings explicitly so that cash
     * and the buffer count toward taxable wealth.
     */
    private fun taxableNetWealth() = (household.holdings + household.internalCash + household.bufferInvestment)
            .filter { isTaxableHolding(it) }
            .map { it.balance }
            .sum()
    
    /**
     * Leaves out non-valuable product types, pillar-two capital and 3a investments; every other
     * holding counts at its balance.
     */
    private fun isTaxableHolding(holding: Holding): Boolean {
        if (!holding.productType.isValuable)
            return false
        if (holding is ChPillarTwoCapital)
            return false
        if (holding is Investment && holding.hasTaxCode(Investment3a))
            return false
        return true
    }
    
    /**
     * Tax-code strings matched against holdings through hasTaxCode in onBooking and
     * isTaxableHolding.
     */
    companion object {
        val Investment3a = "3a"
        
        val SalaryPrimary = "primarySalary"
        val SalarySecondary = "secondarySalary"
        val AlimonyIncome = "alimonyIncome"
        
        val ExpenseRent = "rent"
        val AlimonyExpense = "alimonyExpense"
    }
}
