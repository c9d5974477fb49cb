package io.torravex.holding

import io.torravex.compo.FinancialCompo
import io.torravex.engine.BookingListener
import io.torravex.engine.SimDate
import io.torravex.enums.BookingKind
import io.torravex.enums.ProductType
import io.torravex.household.Household
import io.torravex.household.Person

/**
 * Position of a household that books its movements through the book* methods.
 */
interface Holding {
	val household: Household
	val tag: String
	val owner: Person?
	val productType: ProductType
	/**
	 * When this is null, hasTaxCode is always false.
	 */
	val taxCode: String?
	fun hasTaxCode(taxCode: String): Boolean = this.taxCode == taxCode

	/**
	 * True only for the household's three special holdings: external cash, internal cash and
	 * buffer investment.
	 */
	fun isAuxiliary(): Boolean = isExternalCash() || isInternalCash() || isBufferInvestment()
	/**
	 * Matches by equality with the household's own instance.
	 */
	fun isExternalCash(): Boolean = this == household.externalCash
	fun isInternalCash(): Boolean = this == household.internalCash
	fun isBufferInvestment(): Boolean = this == household.bufferInvestment
	fun initProjection(bookingListener: BookingListener)
	val compos: List<FinancialCompo>

	/** Effectue la comptabilisation dans le bilan des revenus et autre frais dus */
	fun handleReconciliation(date: SimDate)

	/**
	 * Tells the engine whether handleLifecycle should be called for this phase.
	 */
	fun hasLifecycle(projectionPhase: ProjectionPhase): Boolean

	/**
	 * Opérations périodiques de la simulation, hors date d'échéance annuelle et dates de mouvement
	 * entre liquidité <-> placement et dates d'achèvement une fois l'échéance passée
	 */
	fun handleLifecycle(
		date: SimDate,
		projectionPhase: ProjectionPhase,
	)

	/** Opérations de la simulation à la fin de chaque mois, hors date d'échéance */
	fun handleEndOfMonth(date: SimDate)

	val balance: Double
	fun getBalance(date: SimDate): Double
	fun getPerformance(
		fromDate: SimDate,
		toDate: SimDate,
	): Double

	/**
	 * Total yield is the sum over all compos, and 0.0 when there are none.
	 */
	fun getYield(): Double = compos.sumOf { it.yield }
	fun getYield(date: SimDate): Double = compos.sumOf { it.getYield(date) }
	fun bookReconciliation(
		date: SimDate,
		balance: Double,
	)

	/**
	 * Moves an amount against counterHolding. trigHolding and trigCompo record what triggered the
	 * booking.
	 */
	fun bookTransfer(
		date: SimDate,
		amount: Double,
		counterHolding: Holding,
		trigHolding: Holding,
		trigCompo: String,
	)

	fun bookAdjustment(
		date: SimDate,
		amount: Double,
		counterHolding: Holding,
		trigHolding: Holding,
		trigCompo: String,
	)

	fun bookCashflow(
		date: SimDate,
		bookingKind: BookingKind,
		amount: Double,
		trigHolding: Holding,
		trigCompo: String,
	)

	fun bookCapitalGain(
		date: SimDate,
		amount: Double,
		trigHolding: Holding,
		trigCompo: String,
	)
}
