/*
 * Lets an implementer handle taxes at a given date, using the ChTaxService it is passed.
 */
package io.torravex.holding

import io.torravex.engine.SimDate
import io.torravex.spi.ChTaxService

interface TaxHandler {
	fun handleTaxes(date: SimDate, taxService: ChTaxService)
}
