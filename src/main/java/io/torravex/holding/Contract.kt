package io.torravex.holding

import io.torravex.engine.SimDate

/** Contrat et droit délimité dans le temps */
interface Contract : Holding {
	/**
	 * Null means the contract has no bound on that side.
	 */
	val startDate: SimDate?
	val endDate: SimDate?
}
