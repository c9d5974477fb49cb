/*
 * Holds one household's partners, zip and civil-status time series, holdings and cash accounts,
 * and links every holding back to it. Construction writes a trace line and then calls setHousehold
 * with this household on the listed holdings, the internal and external cash accounts and the
 * buffer investment. Tag lookups use a map built once from that same combined list. The
 * environment stays null until initProjection is called.
 */
package io.torravex.household.impl

import io.torravex.engine.SimDate
import io.torravex.enums.CivilStatus
import io.torravex.env.Environment
import io.torravex.env.Timeserie
import io.torravex.holding.Holding
import io.torravex.holding.base.HoldingBase
import io.torravex.holding.impl.core.BankAccount
import io.torravex.holding.impl.core.Investment
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.logging.getProperties
import io.torravex.logging.traceLazy
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * @see Household.
 */
internal data class HouseholdImpl(
    override val zip : Timeserie<String>,
    override val civilStatus : Timeserie<CivilStatus>,

    override val partner1 : Person,
    override val partner2 : Person? = null,

    override val reconDate : SimDate,
    override val holdings : List<Holding>,

    override val internalCash : BankAccount,
    override val bufferInvestment : Investment,
    override val targetCashBalance : Double? = null
) : Household {

    /**
     * Each household gets its own external cash account, tagged "#externalCash", starting from a
     * zero reconciliation balance.
     */
    override val externalCash: Holding = BankAccount("#externalCash", reconBalance = 0.0)
    override var environment: Environment? = null

    init {
       // The cast to HoldingBase throws ClassCastException for any holding that is not a
       // HoldingBase, which aborts construction.
       generateTrace()

        (holdings + internalCash + externalCash + bufferInvestment).forEach { (it as HoldingBase).setHousehold(this) }
    }

    /**
     * associateBy keeps the last entry for a repeated tag, so the buffer investment wins over a
     * listed holding with the same tag. An unknown tag yields null.
     */
    private val holdingsByTag: Map<String,Holding> = (holdings + internalCash + externalCash + bufferInvestment).associateBy { it.tag }
    override fun getHoldingByTag(tag: String) = holdingsByTag[tag]

    override fun initProjection(environment: Environment) {
        this.environment = environment
    }

    private fun generateTrace() {
        logger.traceLazy { logString("Create ") }
    }

    /**
     * Holdings and partners are left out of the property dump; the header shows the zip and the
     * first partner's birth date instead.
     */
    private fun logString(prefix: String) : String =
        this.getProperties(listOf("holdings","partner1","partner2")).let { p -> "$prefix${this::class.simpleName}($zip/${partner1.birthDate}):\n  [${p.entries.joinToString { "${it.key}=${it.value}"}}]" }

    companion object {

        private val logger : Logger = LoggerFactory.getLogger(this::class.java)
    }
}
