/*
 * Declares what the rest of the program reads from a household: its persons, holdings, cash and
 * buffer accounts, reconciliation date, and zip and civil status as time series. build is the only
 * factory shown and passes every argument straight to HouseholdImpl. environment is the only
 * mutable property and may be null.
 */
package io.torravex.household

import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.env.Environment
import io.torravex.env.Timeserie
import io.torravex.holding.Holding
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Investment
import io.torravex.household.impl.HouseholdImpl

/**
 * This interface creates the contract for a household. Each concrete
 * implementation has to implement this interface.
 */

interface Household {
    val reconDate: SimDate
    val holdings: List<Holding>

    val externalCash: Holding
    var environment: Environment?
    val partner1: Person
    /**
     * Optional; build defaults it to null.
     */
    val partner2: Person?
    val zip: Timeserie<String>
    val civilStatus: Timeserie<CivilStatus>
    val internalCash: BankAccount
    val bufferInvestment: Investment
    /**
     * Nullable, and build defaults it to null.
     */
    val targetCashBalance: Double?

    fun initProjection(environment: Environment)
    /**
     * Nullable result, so callers must handle a tag with no match.
     */
    fun getHoldingByTag(tag: String): Holding?

    companion object {
        const val EXTERNAL_CASH_TAG = "#externalCash"

        // Lets Java callers write Household.build(...) without going through Companion.
        @JvmStatic
        fun build(
            zip: Timeserie<String>,
            civilStatus: Timeserie<CivilStatus>,
            partner1: Person,
            partner2: Person? = null,
            reconDate: SimDate,
            holdings: List<Holding>,
            internalCash: BankAccount,
            bufferInvestment: Investment,
            targetCashBalance: Double? = null
        ): Household {
            // Arguments are passed by position, so their order must match the HouseholdImpl
            // constructor.
            return HouseholdImpl(zip, civilStatus, partner1, partner2, reconDate, holdings, internalCash, bufferInvestment, targetCashBalance)
        }
    }
}
