package io.torravex.household.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.household.Person
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProviders
import io.torravex.portfolio.impl.CashflowCompo

/**
 * A basic implementation of a [Valuable] representing a real estate asset.
 *
 * @property [tag] identifies that object uniquely
 * @property [taxCode] a tax-relevant code or a TINr
 * @property [owner] identifies the owner of this object
 * @property [reconBalance] a reconciled balance
 * @property [fiscalValue] optional fiscal value of the real estate by authority, default=null
 * @property [isSelfOccupied] true, if real estate is used by the owner, default=null
 * @property [imputedRentalValue] fiscal annual rent when [isSelfOccupied]=true, default=null
 * @property [rentalIncome] annual net (warm) rent, disbursed monthly, default=null
 * @property [maintenanceRate]: maintenance rate in percent p.a. of [reconBalance], will be disbursed by given [maintenancePeriodicity], default=null
 * @property [maintenancePeriodicity]: maintenance periodicity, default=YEARLY
 * @constructor Constructs a basic implementation of an real estate asset.
 */
data class RealEstate internal constructor(
    override val tag: String,
    override val taxCode: String? = null,
    override val owner: Person? = null,
    override val reconBalance: Double = 0.0,
    val fiscalValue: Double? = null,
    val isSelfOccupied: Boolean? = null,
    val imputedRentalValue: Double? = null,
    val rentalIncome: Double? = null,
    val maintenanceRate: Double? = null,
    val maintenancePeriodicity: Periodicity = Periodicity.YEARLY,
) : ValuableBase(tag, ProductType.ASSET, taxCode, owner, reconBalance) {

    /**
     * @see [ValuableBase.createCompos]
     */
    override fun createCompos(portfolio: Portfolio, pos: Position): MutableList<PositionCompo> {
        // Compos are created only for cashflows that are set, so a plain asset without rate or
        // rent yields an empty list.
        val compos = mutableListOf<PositionCompo>()
        // The rate is a percentage p.a. of reconBalance, scaled to one installment by the period
        // length in months. For example, a rate of 1.5 on a balance of 600000 paid QUARTERLY gives
        // 1.5/100 * 600000 * 3/12 = 2250 per quarter, booked with sign -1 as an outflow. A null or
        // zero rate adds no compo at all.
        if (maintenanceRate != null && maintenanceRate != 0.0) {
            compos.add(
                CashflowCompo(
                    pos,
                    "maintenance",
                    FundsAllocation.DISBURSE,
                    ValueProviders.constValue(maintenanceRate / 100.0 * reconBalance * maintenancePeriodicity.months / 12),
                    -1,
                    maintenancePeriodicity
                )
            )
        }
        // Monthly installment is a twelfth of the annual rent. For example, 24000 p.a. gives 2000
        // per month, booked with sign 1 as an inflow. A null or zero rent adds no compo.
        if (rentalIncome != null && rentalIncome != 0.0) {
            compos.add(
                CashflowCompo(
                    pos,
                    "rentalIncome",
                    FundsAllocation.DISBURSE,
                    ValueProviders.constValue(rentalIncome / 12),
                    1,
                    Periodicity.MONTHLY
                )
            )
        }
        // The list is mutable so callers can append further compos.
        return compos
    }

    /**
     * Builder implementation to create a RealEstate
     */
    class Builder {
        /**
         * All fields start as null so build() can tell unset values apart and apply the defaults
         * in one place.
         */
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var fiscalValue: Double? = null
        private var isSelfOccupied: Boolean? = null
        private var imputedRentalValue: Double? = null
        private var rentalIncome: Double? = null
        private var maintenanceRate: Double? = null
        /**
         * Kept nullable, unlike the constructor parameter, so that passing null to the setter
         * falls back to YEARLY on build.
         */
        private var maintenancePeriodicity: Periodicity? = null


        /**
         * Set the tag
         */
        fun tag(tag: String) = apply { this.tag = tag }

        /**
         * Set optional tax code
         */
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }

        /**
         * Set optional owner
         */
        fun owner(owner: Person?) = apply { this.owner = owner }

        /**
         * Set optional reconciled balance (default= 0.0)
         */
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }

        /**
         * Set optional fiscal value by authority
         */
        fun fiscalValue(fiscalValue: Double?) = apply { this.fiscalValue = fiscalValue }

        /**
         * Set optional flag, if this property is self-occupied by the owner.
         * - default is null
         */
        fun isSelfOccupied(isSelfOccupied: Boolean?) = apply { this.isSelfOccupied = isSelfOccupied }

        /**
         * Set optional imputed rental value - only for self-occupied properties.
         */
        fun imputedRentalValue(imputedRentalValue: Double?) = apply { this.imputedRentalValue = imputedRentalValue }

        /**
         * Set optional annual rental income (net warm rent), disbursed monthly
         * - default= null
         */
        fun rentalIncome(rentalIncome: Double?) = apply { this.rentalIncome = rentalIncome }

        /**
         * Set optional maintenance rate of this real estate, defined as % of reconBalance
         * - will be disbursed by given maintenancePeriodicity
         */
        fun maintenanceRate(maintenanceRate: Double?) = apply { this.maintenanceRate = maintenanceRate }

        /**
         * Set optional maintenance periodicity of this real estate
         * - will be disbursed accordingly maintenanceRate (default is YEARLY)
         */
        fun maintenancePeriodicity(maintenancePeriodicity: Periodicity?) =
            apply { this.maintenancePeriodicity = maintenancePeriodicity }

        /**
         * Build the RealEstate object based on these parameters.
         */
        fun build(): RealEstate {
            // Only the tag is mandatory; a missing tag throws IllegalArgumentException here rather
            // than at construction. A missing reconBalance becomes 0.0, which makes any
            // maintenance cashflow zero, and a missing periodicity becomes YEARLY, so the
            // builder's defaults match the constructor's.
            return RealEstate(
                tag = tag ?: throw IllegalArgumentException("tag is required"),
                taxCode = taxCode,
                owner = owner,
                reconBalance = reconBalance ?: 0.0,
                fiscalValue = fiscalValue,
                isSelfOccupied = isSelfOccupied,
                imputedRentalValue = imputedRentalValue,
                rentalIncome = rentalIncome,
                maintenanceRate = maintenanceRate,
                maintenancePeriodicity = maintenancePeriodicity ?: Periodicity.YEARLY,
            )
        }

    }


}
