/*
 * Defines a contract holding that moves an amount from one holding to another on a schedule.
 * Building it records a trace right away. createCompos turns it into a single TransferCompo that
 * carries the amount, periodicity, projection phase and dates. The source and target are mutable
 * and nullable, so both must be assigned before createCompos runs.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.impl.TransferCompo
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

data class Transfer(
    override val tag: String,
    override val owner: Person? = null,
    override val taxCode: String? = null,

    var fromHolding: Holding? = null,
    var toHolding: Holding? = null,
    val amount: ValueProvider<Double>,
    val periodicity: Periodicity = DEFAULT_PERIODICITY,
    val projectionPhase: ProjectionPhase = DEFAULT_PROJECTION_PHASE,

    override val startDate: SimDate? = null,
    override val endDate: SimDate? = null

): HoldingBase(tag, owner, ProductType.CONTRACT, taxCode), Contract {

    companion object {
        val DEFAULT_PERIODICITY = Periodicity.YEARLY
        val DEFAULT_PROJECTION_PHASE = ProjectionPhase.EOM_TRANSFER
    }

    init {
        generateTrace()
    }

    override fun createCompos(): List<FinancialCompo> {
        // Both endpoints default to null, so a missing one throws IllegalArgumentException here
        // before any compo is built.
        requireNotNull(fromHolding) { "fromHolding is required" }
        requireNotNull(toHolding) { "toHolding is required" }

        // Shadows the field: with an owner, the end is the earlier of endDate and the death date,
        // or whichever one is set. With no endDate and a death date, the death date becomes the
        // end.
        val endDate = owner?.getEndOfExpenseDate(endDate) ?: endDate

        val cf = TransferCompo(
            holding = this,
            tag = "transfer",
            fromHolding = fromHolding!!,
            toHolding = toHolding!!,
            amount = amount,
            periodicity = periodicity,
            startDate = startDate,
            endDate = endDate,
            projectionPhase = projectionPhase
        )
        // Each call builds a new compo and returns exactly one element.
        return listOf(cf)
    }
}
