package io.torravex.pos.model.impl

import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider
import io.torravex.pos.model.enums.Periodicity

data class CashflowCompo(
	override val position: Position,
	override val tag: String,
	val isFromPocket: Boolean,
	val amount: ValueProvider<Double>,
	val sign: Int,  // +1, -1
	val periodicity: Periodicity,
	val startDate: SimDate? = null,
	val endDate: SimDate? = null,
	val proRata: Boolean = false,
) : PositionCompoBase() {

	override fun handleLifecycle(date: SimDate) {
		// Pays only on dates inside startDate..endDate; endDate itself always pays except for
		// UPFRONT.
		if (periodicity.isCashflowDate(date, startDate, endDate)) {
			var amount = this.amount.getValue(date) * sign
			val sop = periodicity.startOfPeriod(date)
			// first period started before startDate: book only the covered share
			if (proRata && startDate != null && sop < startDate)
				// E.g. QUARTERLY amount 300 with startDate one month into the quarter covers two
				// months and gives 300 * 2 / 3 = 200, counting the start month.
				amount = amount * (date - startDate + 1) / periodicity.months
			bookCashflow(date, amount)
		}
	}
}
