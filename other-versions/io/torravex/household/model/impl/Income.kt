/*
 * Models a recurring income as a contract that turns into one cashflow component for a position.
 * Its start date is resolved against the portfolio's reconciliation date, and a missing
 * periodicity becomes yearly.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Contract
import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider
import io.torravex.pos.model.enums.Periodicity
import io.torravex.pos.model.impl.CashflowCompo

data class Income(
	override val tag : String,
	val amount : ValueProvider<Double>,
	val periodicity : Periodicity? = Periodicity.YEARLY,
	override val startDate: SimDate? = null,
	override val endDate: SimDate? = null
) : Contract {

	override val productType = ProductType.INCOME

	override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
		// A null start date resolves to reconDate, and a given start is passed through SimDate.max
		// with reconDate.
		val startDate = SimDate.max(this.startDate?: portfolio.reconDate, portfolio.reconDate)
		val cf = CashflowCompo(pos, "income", true, amount, 1,
			endDate = this.endDate,
			periodicity = this.periodicity?: Periodicity.YEARLY,
			startDate = startDate,
			ignoreExDate = true
		)
		return listOf(cf)
	}
}
