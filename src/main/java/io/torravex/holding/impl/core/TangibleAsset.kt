package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.compo.impl.InterestCompo
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.env.Timeseries
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person

/**
 * Generic tangible asset mapper that may include periodic operational
 * expenses and income as defined by the associated rate and product
 * periodicity. Such costs include inter alia insurance payments,
 * operating fees, energy consumption, repair and maintenance.
 *
 * @property      insuranceRate insurance costs per product periodicity
 *                describing the recurring (annual) costs of insuring
 *                the asset
 * @property      maintenanceRate maintenance costs per product periodicity
 *                describing the recurring (annual) costs of maintaining
 *                the asset in good condition (both monetary as well as
 *                temporal), where costs caused by value deterioration
 *                and depreciation are not considered (only as defined
 *                and mandatory for operations)
 * @property      yieldRate yield per product periodicity describing the
 *                recurring (annual) operating income from the asset,
 *                e.g., additional revenue from renting, letting out,
 *                commercial usage, creation of by-products, etc
 *                (note: the term "yield" is mislabeled as it actually
 *                refers to gross income - not strictly to interest-bearing
 *                gains)
 *@property      yieldUtilisation defining the capitalisation strategy
 *                for generated gains (DEFAULT_YIELD_UTILISATION = COMPOUND)
 */
data class TangibleAsset(
    override val tag: String,
    override val owner: Person? = null,
    override val taxCode: String? = null,
    override val reconBalance: Double,
    val insuranceRate: Double? = null,
    val insurancePeriodicity: Periodicity = DEFAULT_INSURANCE_PERIODICITY,
    val maintenanceRate: Double? = null,
    val maintenancePeriodicity: Periodicity = DEFAULT_MAINTENANCE_PERIODICITY,
    val yieldRate: Double? = null,
    val yieldPeriodicity: Periodicity = DEFAULT_YIELD_PERIODICITY,
    val yieldUtilisation: FundsUtilisation = DEFAULT_YIELD_UTILISATION,
) : ValuableBase(tag, owner, ProductType.ASSET, taxCode, reconBalance) {

    /**
     * All three periodicities default to YEARLY, which matches the recurring (annual) rates
     * described for the class.
     */
    companion object {
        /**
         * Default insurance periodicity (YEARLY).
         */
        val DEFAULT_INSURANCE_PERIODICITY = Periodicity.YEARLY

        /**
         * Default maintenance periodicity (YEARLY).
         */
        val DEFAULT_MAINTENANCE_PERIODICITY = Periodicity.YEARLY

        /**
         * Default yield periodicity (YEARLY).
         */
        val DEFAULT_YIELD_PERIODICITY = Periodicity.YEARLY

        /**
         * Default yield utilisation strategy (YIELD_UTILISATION = COMPOUND).
         */
        val DEFAULT_YIELD_UTILISATION = FundsUtilisation.COMPOUND
    }

    init {
        // Runs during construction, after the primary-constructor properties are assigned, so the
        // trace sees this asset's final values.
        this.generateTrace()
    }

    /**
     * Builds a fresh list on every call with at most three compos, in the order insurance,
     * maintenance, yield; an asset with no nonzero rates yields an empty list.
     */
    override fun createCompos(
    ): MutableList<FinancialCompo> {
        val compos: MutableList<FinancialCompo> = mutableListOf()
        // Insurance costs are modelled only when a rate is set and nonzero, so a null or 0.0 rate
        // adds no compo rather than a zero-valued outgoing flow.
        if (this.insuranceRate != null && this.insuranceRate!=0.0)
            compos.add(
                CashflowCompo(this,
                    "insurance",
                    FundsUtilisation.DISBURSE,
                    ValueProviders.averageBalanceFeeValue(this.insuranceRate, this.insurancePeriodicity),
                    FlowDirection.OUTGOING,
                    this.insurancePeriodicity,
                    proRata = false,
                )
            )
        // Maintenance follows the same rule as insurance: no compo for a null or 0.0 rate,
        // otherwise a non-taxable outgoing flow that is disbursed at maintenancePeriodicity.
        if (this.maintenanceRate != null && this.maintenanceRate!=0.0)
            compos.add(
                CashflowCompo(this,
                    "maintenance",
                    FundsUtilisation.DISBURSE,
                    ValueProviders.averageBalanceFeeValue(this.maintenanceRate, this.maintenancePeriodicity),
                    FlowDirection.OUTGOING,
                    this.maintenancePeriodicity,
                    proRata = false,
                )
            )
        // Yield becomes an InterestCompo rather than a CashflowCompo, so its income follows
        // yieldUtilisation (COMPOUND by default) instead of always being disbursed like the costs.
        if (this.yieldRate != null && this.yieldRate!=0.0)
            compos.add(
                InterestCompo(
                    this,
                    interestRate = Timeseries.constValue(this.yieldRate),
                    interestPeriodicity = this.yieldPeriodicity,
                    fundsUtilisation = this.yieldUtilisation,
                )
            )
        // The list is mutable, so a caller can add further compos to it.
        return compos
    }
}
