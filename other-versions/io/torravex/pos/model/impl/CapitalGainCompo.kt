/*
 * On each lifecycle date, books a monthly capital gain on the position's balance as of the date
 * before the year started.
 */
package io.torravex.pos.model.impl

import io.torravex.pos.model.Position
import io.torravex.pos.model.SimDate
import io.torravex.pos.model.ValueProvider

data class CapitalGainCompo(
	override val position: Position,
	override val tag: String,
	val capitalGainRate: ValueProvider<Double>,  // %
) : PositionCompoBase() {

	override fun handleLifecycle(date: SimDate) {
		val amount = position.getBalance(date.startOfYear() - 1)
		val capitalGainRate = this.capitalGainRate.getValue(date)
		// The rate is a yearly percentage spread over 12 months: 1200 at 6 gives 6.
		val capitalGain = amount * capitalGainRate / 100 / 12
		bookCapitalGain(date, capitalGain)
	}
}
