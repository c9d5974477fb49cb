/*
 * Describes an investment account whose holdings are split into cash, bond and stock percentages,
 * and turns it into position components for the simulation. createCompos checks each optional
 * setting and adds one component for each feature that is turned on. These are contributions from
 * the portfolio's pocket money, interest on cash and bonds, stock dividends and capital gains,
 * yearly fees, and withdrawals back to pocket money. Each rate is weighted by its percentage
 * share, so the components act on the whole balance.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Valuable
import io.torravex.household.model.enums.ProductType
import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProviders
import io.torravex.pos.model.enums.Periodicity
import io.torravex.pos.model.impl.CapitalGainCompo
import io.torravex.pos.model.impl.CashflowCompo
import io.torravex.pos.model.impl.DividendCompo
import io.torravex.pos.model.impl.InterestCompo
import io.torravex.pos.model.impl.TransferCompo

/**
 * Parts, rates and fees are percentages. A null or zero rate or part adds no component. Fees
 * default to 0.0, so they are off unless set.
 */
data class InvestmentAccount(
    override val tag:String,
    override val reconBalance:Double,
    val contributionAmount:Double?=null,
    val contributionPeriodicity: Periodicity?=null,
    val contributionStartDate: SimDate?=null,
    val contributionEndDate: SimDate?=null,
    val cashPart:Double=0.0,
    val bondPart:Double=0.0,
    val stockPart:Double=0.0,
    val cashInterestRate:Double?=null,
    val bondInterestRate:Double?=null,
    val stockDividendYield:Double?=null,
    val stockCapitalGain:Double?=null,
    val revenueAllocation:RevenueAllocation=RevenueAllocation.PAYOUT,
    val managementFee:Double?=0.0,
    val performanceFee:Double?=0.0,
    val withdrawalAmount:Double?=null,
    val withdrawalPeriodicity: Periodicity?=null,
    val withdrawalStartDate: SimDate?=null,
    val withdrawalEndDate: SimDate?=null):Valuable {
    override val productType = ProductType.ASSET
    
    override fun createCompos(portfolio:Portfolio,pos:Position):List<PositionCompo> {
        val compos=ArrayList<PositionCompo>()
        
        if (contributionAmount!=null && contributionAmount>0.0)
            // A missing start date, or one before the recon date, becomes the recon date. A null
            // periodicity becomes yearly, and a null end date is passed through unchanged.
            compos+=TransferCompo(pos,"contribution",
                from=portfolio.pocketMoney,to=pos,
                amount=ValueProviders.constValue(contributionAmount),duration = -1,
                periodicity = contributionPeriodicity ?: Periodicity.YEARLY,
                startDate = SimDate.max(contributionStartDate ?: portfolio.reconDate, portfolio.reconDate),
                endDate = contributionEndDate)
        
        // A cash part of 30 at a 2.0 rate gives 0.6, applied to the end-of-year balance of this
        // position.
        if (cashPart!=0.0 && cashInterestRate!=null && cashInterestRate!=0.0)
            compos+=InterestCompo(pos,"cashInterest",
                                  base=ValueProviders.eoyBalance(pos),
                                  rate=ValueProviders.constValue(cashPart/100.0*cashInterestRate),
                                  allocation=revenueAllocation)
        if (bondPart!=0.0 && bondInterestRate!=null && bondInterestRate!=0.0)
            compos+=InterestCompo(pos,"bondInterest",
                                  base=ValueProviders.eoyBalance(pos),
                                  rate=ValueProviders.constValue(bondPart/100.0*bondInterestRate),
                                  allocation=revenueAllocation)
        // Dividend and capital gain are each guarded separately, but both need a nonzero stock
        // part.
        if (stockPart!=0.0) {
            if (stockDividendYield!=null && stockDividendYield!=0.0)
                compos+=DividendCompo(pos,"dividend",revenueAllocation,
                                  ValueProviders.constValue(stockPart/100.0*stockDividendYield)
                )
            if (stockCapitalGain!=null && stockCapitalGain!=0.0)
                compos+=CapitalGainCompo(pos,"capitalGain",
                                  ValueProviders.constValue(stockPart/100.0*stockCapitalGain)
                )
        }
        
        if (managementFee!=null && managementFee!=0.0)
            // The fee is a percentage of the balance at each yearly date: 1.0 on 50000 gives 500.
            compos+=CashflowCompo(pos,"managementFee",false,{managementFee/100*pos.getBalance(it)},
                duration = -1, periodicity = Periodicity.YEARLY)
        if (performanceFee!=null && performanceFee!=0.0)
            // The fee is charged on the balance change over the past year: a rise from 100000 to
            // 110000 at 20 gives 2000.
            compos+=CashflowCompo(pos,"performanceFee",false,{performanceFee/100*(pos.getBalance(it)-pos.getBalance(it.addYears(-1)))},
                duration = -1, periodicity = Periodicity.YEARLY)
                                  
        if (withdrawalAmount!=null && withdrawalAmount>0.0)
            // Withdrawal mirrors the contribution with the direction reversed, and uses the same
            // start-date clamp and yearly default.
            compos+=TransferCompo(pos,"withdrawal",
                from=pos,to=portfolio.pocketMoney,
                amount=ValueProviders.constValue(withdrawalAmount),duration = -1,
                periodicity = withdrawalPeriodicity ?: Periodicity.YEARLY,
                startDate = SimDate.max(withdrawalStartDate ?: portfolio.reconDate, portfolio.reconDate),
                endDate = withdrawalEndDate)
        
        // The list is empty when no feature is set.
        return compos
    }
}
