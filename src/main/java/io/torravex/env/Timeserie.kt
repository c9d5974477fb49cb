package io.torravex.env

import io.torravex.engine.SimDate

/** Valeurs historiques d'une mesure */
interface Timeserie<T> {
	/**
	 * Returns the value in force at the given date.
	 */
	fun getValue(date: SimDate): T
}
