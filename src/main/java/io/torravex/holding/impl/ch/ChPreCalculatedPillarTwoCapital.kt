package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.AdjustmentCompo
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.ProjectionPhase
import io.torravex.household.Person

/**
 * Swiss Pillar 2 pension capital. Pillar 2 pension capital compos are generic and parameterized to handle various
 * pension plan subtypes.
 *
 * @property projectedVestedBenefits pre-calculated vested benefit projection to calculate actual contributions from
 * @property annualEmployeePremiumAndFees annual employee pre-tax premium and fees contributions
 * @property projectedEmployeeSavingsDebits employee pre-tax monthly savings to be debited from external cash -
 * e.g. (pre)calculated savings from total compensation
 */
data class ChPreCalculatedPillarTwoCapital(

    override val tag: String,
    override val owner: Person,
    override val taxCode: String? = null,
    override val vestedBenefits: Double,
    override val vestedBenefitsDate: SimDate,
    val projectedEmployeeSavingsDebits: ValueProvider<Double>? = null,
    val annualEmployeePremiumAndFees: Double = 0.0,
    override val endDate: SimDate,
    override val capitalWithdrawal: Double = 0.0,
    val projectedVestedBenefits: Map<SimDate, Double>,

    ) : ChPillarTwoCapital(
    tag = tag,
    owner = owner,
    productType = ProductType.ASSET,
    taxCode = taxCode,
    vestedBenefits = vestedBenefits,
    vestedBenefitsDate = vestedBenefitsDate,
    capitalWithdrawal = capitalWithdrawal,
    endDate = endDate,
) {

    companion object {
        const val EMPLOYEE_SAVINGS_COMPO = "employeeSavings"
        const val EMPLOYEE_PREMIUM_AND_FEES_COMPO = "employeePremiumAndFees"
    }

    /**
     * Monthly pension contribution value provider from projected vested benefits.
     */
    private val monthlyContribution: ValueProvider<Double>
        get() = ValueProvider { holding, date ->

            if (date <= endDate) {
                // Picks the nearest projection on or after the current month; with no such key the
                // contribution is zero, even while still before endDate.
                val nextProjectedVestedBenefitsDate = projectedVestedBenefits.keys
                    .filter { it >= date }
                    .minOrNull()

                if (nextProjectedVestedBenefitsDate != null) {
                    // The non-null assertion holds because the date was taken from the key set of
                    // this same map.
                    val nextProjectedVestedBenefits = projectedVestedBenefits[nextProjectedVestedBenefitsDate]!!
                    // calculate the monthly contribution by considering the difference in balance
                    val previousBalance = getBalance(date - 1)
                    // Contribution closes the gap between the actual balance and the target, so it
                    // turns negative when the balance already exceeds the projection.
                    val contribution = nextProjectedVestedBenefits - previousBalance
                    // distribute the contribution evenly over the number of months until the next projected date
                    val monthsUntilNextProjection = nextProjectedVestedBenefitsDate - date + 1
                    contribution / monthsUntilNextProjection
                } else {
                    // if there is no future projection, no contribution is made
                    0.0
                }
            } else {
                // if the current date is beyond the endDate, no contribution is made
                0.0
            }
        }

    /**
     * The parent's withdrawal and annuitization compos are added first, then the monthly build-up
     * compos that run up to endDate.
     */
    override fun createCompos(): List<FinancialCompo> {

        val compos = mutableListOf<FinancialCompo>()
        compos.addAll(super.createCompos())

        //capital is built up from the monthly contributions derived from the projected vested benefits
        compos.add(
            CashflowCompo(
                this,
                "capitalContribution",
                FundsUtilisation.COMPOUND,
                monthlyContribution,
                FlowDirection.INCOMING,
                Periodicity.MONTHLY,
                endDate = endDate,
            )
        )

        // Employee savings are debited from external cash only when a provider is given; this
        // compo runs alongside the capital contribution compo.
        projectedEmployeeSavingsDebits?.let {

            compos.add(
                AdjustmentCompo(
                    this,
                    EMPLOYEE_SAVINGS_COMPO,
                    household.externalCash,
                    it,
                    AdjustmentCompo.DEFAULT_FLOW_DIRECTION,
                    Periodicity.MONTHLY,
                    ProjectionPhase.LIFECYCLE,
                    null,
                    endDate = endDate
                )
            )
        }


        // The annual amount is spread evenly, so 6000 becomes 500 per month; zero skips the compo
        // entirely.
        if (annualEmployeePremiumAndFees != 0.0) compos.add(
            AdjustmentCompo(
            this,
            EMPLOYEE_PREMIUM_AND_FEES_COMPO,
            household.externalCash,
            ValueProviders.constValue(annualEmployeePremiumAndFees / 12),
            AdjustmentCompo.DEFAULT_FLOW_DIRECTION,
            Periodicity.MONTHLY,
            ProjectionPhase.LIFECYCLE,
            null,
            endDate = endDate
        ))

        return compos
    }

}
