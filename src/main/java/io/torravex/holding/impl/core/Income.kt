/*
 * Builds an income holding whose only component is one incoming cashflow of the given amount, paid
 * at the chosen periodicity within the projection phase. Construction triggers a trace, and
 * createCompos works out the effective end date before building the cashflow.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

data class Income(override val tag: String,
                  override val owner: Person? = null,
                  override val taxCode: String? = null,
                  val amount: ValueProvider<Double>,
                  val periodicity: Periodicity = DEFAULT_PERIODICITY,
                  val projectionPhase: ProjectionPhase = DEFAULT_PROJECTION_PHASE,
                  override val startDate: SimDate? = null,
                  override val endDate: SimDate? = null) :
        HoldingBase(tag, owner, ProductType.INCOME, taxCode), Contract {

    init {
        // Runs in init, so every instance, including those made by copy, calls it once.
        generateTrace()
    }

    companion object {
        val DEFAULT_PERIODICITY = Periodicity.YEARLY
        val DEFAULT_PROJECTION_PHASE = ProjectionPhase.LIFECYCLE
    }

    /**
     * If there is no owner, or the owner's lookup yields null, the income's own end date is used
     * unchanged.
     */
    override fun createCompos(): List<FinancialCompo> {
        // the owner's end of salary takes precedence over the income's own end date
        val endDate = owner?.getEndOfSalaryDate(this.endDate) ?: this.endDate

        val cf = CashflowCompo(this, "income", FundsUtilisation.DISBURSE, amount, FlowDirection.INCOMING, periodicity,
                projectionPhase, startDate, endDate)

        // Always a one-element list.
        return listOf(cf)
    }
}
