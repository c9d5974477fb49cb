/*
 * Gathers a household's tax-relevant amounts from the lifecycle bookings it is notified of. As a
 * ProjectionListener, onStartOfPeriod may switch it on and always replaces the
 * IncomeTaxAggregation, onBooking adds qualifying amounts to it, and handleLifecycle on the
 * end-of-year date rounds every total and prints it. That aggregation is the only state these
 * calls share, so its totals cover only the bookings since the most recent period start.
 */
package io.torravex.portfolio.impl

import io.torravex.enums.BookingKind
import io.torravex.household.impl.ChTax
import io.torravex.household.impl.Income
import io.torravex.household.impl.Investment
import io.torravex.household.impl.RealEstate
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionBooking
import io.torravex.portfolio.ProjectionListener
import io.torravex.portfolio.ProjectionPhase
import io.torravex.util.SimDate

import kotlin.math.rint

class ChTaxCompo(
    override val position: Position,
    override val tag: String
) : PositionCompoBase(), ProjectionListener
{
    override val projectionPhase = ProjectionPhase.EOY_TAX
    var isActive = false
    // Running totals; a fresh instance is assigned on every period start.
    var taxAggregation =  IncomeTaxAggregation()

    override fun onStartOfPeriod(date: SimDate)
    {
        // Latches: it stays false until the first start of a year, so a partial first year adds
        // nothing, and once true it never turns back.
        isActive = isActive || date.isStartOfYear
        taxAggregation =  IncomeTaxAggregation()
    }

    override fun onBooking(booking: PositionBooking)
    {
        // Bookings made before activation are dropped, not deferred.
        if (!isActive) return
        // Only lifecycle bookings count; any other PositionBooking kind is ignored.
        if (booking is PositionBooking.Lifecycle)
        {
            val household = position.holding.household
            val holding = booking.holding
            val trigHolding = booking.trigHolding
            val counterHolding = booking.counterHolding
            when (booking.bookingKind)
            {
                BookingKind.INTEREST ->
                {
                    // Interest counts only when it lands on the household's external cash.
                    if (holding == household.externalCash)
                    {
                        // The sign picks the total: a positive amount adds to debt interest, while
                        // a negative one is subtracted, so -120 raises investment income by 120.
                        if (booking.amount > 0)
                        {
                            assert(booking.bookingKind == BookingKind.INTEREST) { "only interest payment allowed on external cash" }
                            taxAggregation.hhDebtInterest += booking.amount
                        }
                        else
                        {
                            taxAggregation.hhInvestmentIncome -= booking.amount
                        }
                    }
                }
                BookingKind.DIVIDEND ->         // same code as above for ordinary interest
                {
                    if (holding == household.externalCash)
                    {
                        if (booking.amount > 0)
                        {
                            assert(booking.bookingKind == BookingKind.INTEREST) { "only interest payment allowed on external cash" }
                            taxAggregation.hhDebtInterest += booking.amount
                        }
                        else
                        {
                            taxAggregation.hhInvestmentIncome -= booking.amount
                        }
                    }
                }
                // Turnover is classified first by the receiving holding, then by the holding that
                // triggered it.
                BookingKind.TURNOVER    -> when (holding)
                {
                    // For inflows to internal cash, positive income goes to a salary total,
                    // positive real-estate turnover counts as rental income, and investment
                    // turnover adds nothing.
                    household.internalCash  -> when (trigHolding)
                    {
                        is Income                -> if (booking.amount > 0)
                        {
                            // Any owner other than partner1 goes to the p2 totals, and any tax
                            // code other than primarySalary counts as secondary salary.
                            if (trigHolding.owner == household.partner1)
                                if (trigHolding.taxCode == ChTax.primarySalary)
                                    taxAggregation.p1PrimarySalary += booking.amount
                                else
                                    taxAggregation.p1SecondarySalary += booking.amount
                            else
                                if (trigHolding.taxCode == ChTax.primarySalary)
                                    taxAggregation.p2PrimarySalary += booking.amount
                                else
                                    taxAggregation.p2SecondarySalary += booking.amount
                        }
                        is RealEstate            -> if (booking.amount > 0)
                        {
                            taxAggregation.hhRentalIncome += booking.amount
                        }
                        is Investment   -> {}
                    }
                    // Positive real-estate turnover booked on external cash counts as building
                    // maintenance costs.
                    household.externalCash  -> when (trigHolding)
                    {
                        is RealEstate            -> if (booking.amount > 0)
                        {
                            taxAggregation.hhBuildingMaintenanceCosts += booking.amount
                        }
                    }
                }
                BookingKind.TRANSFER    ->
                {
                    when (holding)
                    {
                        is Investment   -> if (holding.taxCode == ChTax.investment3a && booking.amount > 0 && trigHolding == holding)
                        {
                            taxAggregation.hhPillar3aContributions += booking.amount
                        }
                        else            -> {}
                    }
                }
                // The remaining kinds have no tax effect here; listing each of them keeps the when
                // exhaustive.
                BookingKind.CG_EXPENSE  -> {}
                BookingKind.CAPITAL_GAIN-> {}
                BookingKind.CAPITAL_LOSS-> {}
                BookingKind.COMMISSION  -> {}
                BookingKind.FEE         -> {}
                BookingKind.FEE_RETURN  -> {}
                BookingKind.PRINCIPAL   -> {}
                BookingKind.UNDEFINED   -> {}
            }
        }
    }

    override fun handleLifecycle(date: SimDate)
    {
        if (!isActive) return
        // Only the end-of-year date finalizes the totals. rint rounds to the nearest whole value,
        // with halves going to the even one: 1234.5 becomes 1234 and 1235.5 becomes 1236.
        if (date.isEndOfYear)
        {
            taxAggregation.p1PrimarySalary = rint(taxAggregation.p1PrimarySalary)
            taxAggregation.p1SecondarySalary = rint(taxAggregation.p1SecondarySalary)
            taxAggregation.p2PrimarySalary = rint(taxAggregation.p2PrimarySalary)
            taxAggregation.p2SecondarySalary = rint(taxAggregation.p2SecondarySalary)
            taxAggregation.hhInvestmentIncome = rint(taxAggregation.hhInvestmentIncome)
            taxAggregation.hhInvestmentIncomeParticipations = rint(taxAggregation.hhInvestmentIncomeParticipations)
            taxAggregation.hhRentalIncome = rint(taxAggregation.hhRentalIncome)
            taxAggregation.hhDebtInterest = rint(taxAggregation.hhDebtInterest)
            taxAggregation.hhBuildingMaintenanceCosts = rint(taxAggregation.hhBuildingMaintenanceCosts)
            taxAggregation.hhPillar3aContributions = rint(taxAggregation.hhPillar3aContributions)
            println("TaxAggregation: $date: $taxAggregation")
        }
    }
}
