package io.torravex.env

import io.torravex.engine.SimDate

/** Fabriques de sources de données historiques */
object Timeseries {
	/** Série renvoyant la même valeur à toute date */
	@JvmStatic
	fun <T> constValue(value: T): Timeserie<T> = object : Timeserie<T> {
		override fun getValue(date: SimDate): T {
			return value
		}

		// Shown as "Const(value)" in logs and debug output.
		override fun toString(): String {
			return "Const($value)"
		}
	}
}
