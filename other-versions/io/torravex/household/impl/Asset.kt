/*
 * Describes an asset held in a household and turns its settings into position components.
 * createCompos adds an interest component when interestRate is non-zero and an insurance cashflow
 * when insuranceRate is non-zero, so both zero rates give an empty list. The nested Builder
 * gathers optional settings, and build() fills each one left unset with the same default the
 * constructor uses. Only the tag is required.
 */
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
import io.torravex.portfolio.impl.InterestCompo

/**
 * reconBalance feeds only the insurance premium here; interest is left to InterestCompo with its
 * own balance source.
 */
data class Asset(override val tag: String,
                 override val owner: Person? = null,
                 override val reconBalance: Double = 0.0,
                 val interestRate: Double = 0.0,
                 val interestPeriodicity: Periodicity = Periodicity.YEARLY,
                 val interestAllocation: FundsAllocation = FundsAllocation.DISBURSE,
                 val insuranceRate: Double = 0.0,
                 val insurancePeriodicity: Periodicity = Periodicity.YEARLY) : ValuableBase() {

    override val productType = ProductType.ASSET

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = ArrayList<PositionCompo>()
        // The check is an exact comparison, so any negative or tiny non-zero rate still creates an
        // interest component.
        if (interestRate != 0.0) {
            val compo = InterestCompo(pos,
                    rateVP = ValueProviders.constValue(interestRate),
                    rateFreq = interestPeriodicity, interestAlloc = interestAllocation)
            compos.add(compo)
        }
        if (insuranceRate != 0.0) {
            // yearly rate in percent of the balance, scaled to the insurance period
            val premium = insuranceRate / 100.0 * reconBalance * insurancePeriodicity.months / 12
            // The premium is computed once from reconBalance when the components are created, so
            // it stays constant even if the balance later changes. A zero reconBalance still adds
            // this component, with a zero amount.
            compos.add(CashflowCompo(pos, "insurance",
                    FundsAllocation.DISBURSE,
                    ValueProviders.constValue(premium), -1, insurancePeriodicity))
        }
        return compos
    }

    /**
     * Each field stays null until its setter is called, which lets build() tell unset values from
     * explicit ones.
     */
    class Builder {
        private var tag: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var interestRate: Double? = null
        private var interestPeriodicity: Periodicity? = null
        private var interestAllocation: FundsAllocation? = null
        private var insuranceRate: Double? = null
        private var insurancePeriodicity: Periodicity? = null

        fun tag(tag: String) = apply { this.tag = tag }
        /**
         * Unlike the other setters, this one takes a non-null Person, so a builder cannot clear an
         * owner once it has been set.
         */
        fun owner(owner: Person) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun interestRate(interestRate: Double?) = apply { this.interestRate = interestRate }
        fun interestPeriodicity(interestPeriodicity: Periodicity?) = apply { this.interestPeriodicity = interestPeriodicity }
        fun interestAllocation(interestAllocation: FundsAllocation?) = apply { this.interestAllocation = interestAllocation }
        fun insuranceRate(insuranceRate: Double?) = apply { this.insuranceRate = insuranceRate }
        fun insurancePeriodicity(insurancePeriodicity: Periodicity?) = apply { this.insurancePeriodicity = insurancePeriodicity }
        /**
         * Throws IllegalArgumentException when tag() was never called. Owner stays null if unset,
         * and every other unset field falls back to zero or to YEARLY and DISBURSE.
         */
        fun build() = Asset(
                tag = tag ?: throw IllegalArgumentException("tag is required"),
                owner = owner,
                reconBalance = reconBalance ?: 0.0,
                interestRate = interestRate ?: 0.0,
                interestPeriodicity = interestPeriodicity ?: Periodicity.YEARLY,
                interestAllocation = interestAllocation ?: FundsAllocation.DISBURSE,
                insuranceRate = insuranceRate ?: 0.0,
                insurancePeriodicity = insurancePeriodicity ?: Periodicity.YEARLY
        )
    }
}
