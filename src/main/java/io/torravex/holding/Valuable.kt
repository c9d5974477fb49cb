package io.torravex.holding

import io.torravex.engine.SimDate

/** Objet pouvant être évalué à certaines dates */
interface Valuable : Holding {
	/**
	 * Null when there is no acquisition or disposition date.
	 */
	val acquisitionDate: SimDate?
	val dispositionDate: SimDate?
	val reconBalance: Double
}
