/*
 * Models a tangible asset whose reconciliation balance drives up to two position components: an
 * insurance cost cashflow and an interest component. createCompos returns the components for a
 * given position, while the inherited ValuableBase books the balance itself. The nested Builder
 * gathers optional settings and falls back to the constructor's defaults.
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

data class TangibleAsset(override val tag: String, override val taxCode: String? = null , override val owner: Person? = null,
                         override val reconBalance: Double = 0.0,
                         val insuranceRate: Double = 0.0,
                         val insurancePeriodicity: Periodicity = Periodicity.YEARLY,
                         val interestRate: Double = 0.0,
                         val interestPeriodicity: Periodicity = Periodicity.YEARLY,
                         val interestAllocation: FundsAllocation = FundsAllocation.DISBURSE) :
    ValuableBase(tag,ProductType.ASSET,taxCode,owner,reconBalance) {

    /**
     * Builds a fresh list on each call. A component is added only when its rate is non-zero, so
     * negative rates still produce components and two 0.0 rates return an empty list.
     */
    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val  compos = mutableListOf<PositionCompo>()
        // For example, insuranceRate 1.5 on a reconBalance of 200000 with a periodicity of 3
        // months gives a constant 1.5 / 100 * 200000 * 3 / 12 = 750 per booking, always disbursed.
        // The amount is computed once, when the component is created.
        if (insuranceRate != 0.0) {
            // yearly premium (percent of the balance) scaled to the booking period
            compos.add(CashflowCompo(pos,"insurance", FundsAllocation.DISBURSE,
                ValueProviders.constValue(insuranceRate / 100.0 * reconBalance
                        * insurancePeriodicity.months / 12), -1, insurancePeriodicity))
        }
        if (interestRate != 0.0) {
            // The rate is handed over unscaled as a constant provider and booked on a yearly
            // periodicity, with the resulting funds handled according to interestAllocation.
            compos.add(InterestCompo(pos, interestRate = ValueProviders.constValue(interestRate),
                periodicity = Periodicity.YEARLY, allocation = interestAllocation))
        }
        return compos
    }

    /**
     * Fields stay null until set, so build can tell unset values from explicit ones. Passing null
     * to a nullable setter restores the default.
     */
    class Builder {
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var insuranceRate: Double? = null
        private var insurancePeriodicity: Periodicity? = null
        private var interestRate: Double? = null
        private var interestPeriodicity: Periodicity? = null
        private var interestAllocation: FundsAllocation? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }
        fun owner(owner: Person) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun insuranceRate(insuranceRate: Double?) = apply { this.insuranceRate = insuranceRate }
        fun insurancePeriodicity(insurancePeriodicity: Periodicity?) = apply { this.insurancePeriodicity = insurancePeriodicity }
        fun interestRate(interestRate: Double?) = apply { this.interestRate = interestRate }
        fun interestPeriodicity(interestPeriodicity: Periodicity?) = apply { this.interestPeriodicity = interestPeriodicity }
        fun interestAllocation(fundsAllocation: FundsAllocation?) = apply { this.interestAllocation = fundsAllocation }

        /**
         * Throws IllegalArgumentException when tag was never set. Every other unset value becomes
         * 0.0, YEARLY or DISBURSE, matching the constructor defaults.
         */
        fun build() = TangibleAsset(
                tag = this.tag ?: throw IllegalArgumentException("tag is required"),
                taxCode = this.taxCode,
                owner = this.owner,
                reconBalance = this.reconBalance ?: 0.0,
                insuranceRate = this.insuranceRate ?: 0.0,
                insurancePeriodicity = this.insurancePeriodicity ?: Periodicity.YEARLY,
                interestRate = this.interestRate ?: 0.0,
                interestPeriodicity = this.interestPeriodicity ?: Periodicity.YEARLY,
                interestAllocation = this.interestAllocation ?: FundsAllocation.DISBURSE
        )
    }

}
