/*
 * Projects a pillar two capital holding tied to one owner, starting from vested benefits at a
 * given date and running until endDate. initProjection looks up the single ChSalary in the
 * household that points at this holding and stores it before handing over to the superclass.
 * createCompos reads that salary. With a salary, it adds monthly adjustments against household
 * external cash for employee savings and for premium and fees, plus a monthly incoming savings
 * cashflow. In every case it adds yearly compounding interest and the superclass compos. The
 * private plus and minus operators combine value providers for the premium and fees amount.
 */
package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.AdjustmentCompo
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.compo.impl.InterestCompo
import io.torravex.engine.BookingListener
import io.torravex.engine.SimAge
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.env.Timeserie
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.household.Person

data class ChProjectingPillarTwoCapital(
    override val tag: String,
    override val owner: Person,
    override val taxCode: String? = null,
    override val vestedBenefits: Double,
    override val vestedBenefitsDate: SimDate,
    override val capitalWithdrawal: Double = 0.0,
    override val endDate: SimDate,
    val coordinationOffset: Double,
    val upperSalaryLimit: Double,
    val savingsCreditRatesByFromAge: Map<SimAge, Double>,
    val employeeSavingsDebitRatesByFromAge: Map<SimAge, Double>,
    val interestRate: Timeserie<Double>,
    val annualEmployeeCosts: Double = DEFAULT_ANNUAL_EMPLOYEE_COSTS,
    val annualEmployeeCostsRate: Double = DEFAULT_ANNUAL_EMPLOYEE_COSTS_RATE,
) : ChPillarTwoCapital(
    tag = tag,
    owner = owner,
    productType = ProductType.ASSET,
    taxCode = taxCode,
    vestedBenefits = vestedBenefits,
    vestedBenefitsDate = vestedBenefitsDate,
    capitalWithdrawal = capitalWithdrawal,
    endDate = endDate) {

    /**
     * Stays null until initProjection runs, and stays null afterwards if no household salary links
     * to this holding.
     */
    private var _salary : ChSalary? = null
    val salary : ChSalary? get() = _salary

    /**
     * The reconciliation balance is the vested benefits amount given at construction.
     */
    override val reconBalance: Double get() = vestedBenefits

    init {
        generateTrace()
        validateInputs()
    }

    private fun validateInputs() {
        //TODO implement
    }

    /**
     * The match uses ==, which for this data class compares constructor properties rather than
     * identity. More than one match throws, and no match leaves the salary null. The salary is
     * stored before the superclass call, so code that runs from there can already see it.
     */
    override fun initProjection(bookingListener: BookingListener) {
        val salaryList = household.holdings.filterIsInstance<ChSalary>().filter { s -> s.pillarTwoCapital == this }
        if (salaryList.size > 1) throw IllegalArgumentException("Only one salary can be associated with a pillar two.")
        _salary = salaryList.firstOrNull()

        super.initProjection(bookingListener)
    }

    /**
     * Salary-driven compos are skipped without a linked salary, so an unlinked holding only earns
     * interest and gets the superclass compos. Interest is computed on the previous end-of-year
     * balance and compounds yearly until endDate.
     */
    override fun createCompos(): List<FinancialCompo> {
        val compos = arrayListOf<FinancialCompo>()
        if (salary != null) {
            compos.addAll(createSalaryAdjustmentCompos())
            compos.addAll(createSavingsContributionsCompos())
        }
        compos.add(InterestCompo(
            holding = this,
            tag = CAPITAL_INTEREST_COMPO,
            amount = ValueProviders.prevEoyBalance(),
            interestRate = interestRate,
            interestPeriodicity = Periodicity.YEARLY,
            fundsUtilisation = FundsUtilisation.COMPOUND,
            endDate = endDate,
        ))
        compos.addAll(super.createCompos())
        return compos
    }

    /**
     * The employee savings amount uses the employee debit rates keyed by starting age. It is
     * booked as a monthly adjustment against external cash.
     */
    private fun createSalaryAdjustmentCompos() : List<FinancialCompo> {
        val compos = arrayListOf<FinancialCompo>()

        compos.add(
            createMonthlyAdjustmentCompo(
                EMPLOYEE_SAVINGS_COMPO,
                MonthlyContributionValueProvider(
                    salary = salary!!,
                    owner = owner,
                    ageRateMap = employeeSavingsDebitRatesByFromAge,
                    upperSalaryLimit = upperSalaryLimit,
                    coordinationOffset = coordinationOffset,
                )
            )
        )

        // A premium and fees compo is created only when the fixed annual costs or the cost rate is
        // positive.
        if (annualEmployeeCosts > 0.0 || annualEmployeeCostsRate > 0.0) {
            // Spreads the fixed annual costs evenly over the months, so 1200 gives 100 per month.
            // It yields 0 in any month where the salary amount is 0.
            val annualCostsVp = ValueProvider<Double> { _, date ->
                if (salary!!.amount.getValue(date) == 0.0) 0.0 else annualEmployeeCosts / 12
            }
            // A map with the single key SimAge(0) applies the same cost rate at every age.
            val dynamicCostsVp = MonthlyContributionValueProvider(
                salary = salary!!,
                owner = owner,
                ageRateMap = mapOf(SimAge(0) to annualEmployeeCostsRate),
                upperSalaryLimit = upperSalaryLimit,
                coordinationOffset = coordinationOffset,
            )
            // The rate-based part is passed only when the rate is positive, otherwise null, which
            // plus counts as 0. With fixed costs 0 and rate 0.01, only the rate-based provider
            // contributes.
            val premiumAndFeesAmount = annualCostsVp + if (annualEmployeeCostsRate > 0.0) dynamicCostsVp else null
            compos.add(createMonthlyAdjustmentCompo(EMPLOYEE_PREMIUM_AND_FEES_COMPO, premiumAndFeesAmount))
        }

        return compos
    }

    /**
     * Savings credits come from the credit rates by starting age. They flow into the holding
     * monthly and compound.
     */
    private fun createSavingsContributionsCompos() : List<FinancialCompo> {
        val compos = arrayListOf<FinancialCompo>()

        compos.add(
            createMonthlyCashflowCompo(
                TOTAL_SAVINGS_COMPO,
                FlowDirection.INCOMING,
                MonthlyContributionValueProvider(
                    salary = salary!!,
                    owner = owner,
                    ageRateMap = savingsCreditRatesByFromAge,
                    upperSalaryLimit = upperSalaryLimit,
                    coordinationOffset = coordinationOffset,
                ),
                FundsUtilisation.COMPOUND
            )
        )

        return compos
    }

    private fun createMonthlyCashflowCompo(tag: String,
                                           direction: FlowDirection,
                                           monthlyAmount: ValueProvider<Double>,
                                           fundsUtilisation: FundsUtilisation,
                                           ) : FinancialCompo {
        // The lambda forwards each call to the given provider with the same compo and date.
        return CashflowCompo(
            holding = this,
            tag = tag,
            fundsUtilisation = fundsUtilisation,
            amount = { compo, date -> monthlyAmount.getValue(compo, date) },
            direction = direction,
            periodicity = Periodicity.MONTHLY,
            projectionPhase = ProjectionPhase.LIFECYCLE,
            endDate = endDate,
        )
    }

    /**
     * By default the counter side of every adjustment is the household's external cash holding.
     */
    private fun createMonthlyAdjustmentCompo(tag: String, amount: ValueProvider<Double>, counterHolding: Holding = household.externalCash) : FinancialCompo {
        return AdjustmentCompo(
            holding = this,
            tag = tag,
            counterHolding = counterHolding,
            amount = amount,
            periodicity = Periodicity.MONTHLY,
            projectionPhase = ProjectionPhase.LIFECYCLE,
            endDate = endDate,
        )
    }

    companion object {
        const val DEFAULT_ANNUAL_EMPLOYEE_COSTS = 0.0
        const val DEFAULT_ANNUAL_EMPLOYEE_COSTS_RATE = 0.0
        const val EMPLOYEE_SAVINGS_COMPO = "employeeSavings"
        const val EMPLOYEE_PREMIUM_AND_FEES_COMPO = "employeePremiumAndFees"
        const val CAPITAL_WITHDRAWAL_COMPO = "capitalWithdrawal"
        const val CAPITAL_ANNUITIZATION_COMPO = "capitalAnnuitization"
        const val TOTAL_SAVINGS_COMPO = "totalSavings"
        const val CAPITAL_INTEREST_COMPO = "capitalInterest"
    }
}

/**
 * A null value from either provider, or a null other provider, counts as 0. So 100 plus null gives
 * 100.
 */
private operator fun ValueProvider<Double>.plus(other: ValueProvider<Double>?): ValueProvider<Double> =
    ValueProvider { compo, date -> (this.getValue(compo, date) ?: 0.0) + (other?.getValue(compo, date) ?: 0.0) }

/**
 * Uses the same null handling as plus, so 100 minus null gives 100.
 */
private operator fun ValueProvider<Double>.minus(other: ValueProvider<Double>?): ValueProvider<Double> =
    ValueProvider { compo, date -> (this.getValue(compo, date) ?: 0.0) - (other?.getValue(compo, date) ?: 0.0) }
