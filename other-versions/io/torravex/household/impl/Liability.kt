/*
 * Models a liability holding a balance at reconciliation plus optional interest, built directly or
 * through Builder with defaults for every field except tag. Its createCompos produces at most one
 * InterestCompo, which wraps the fixed interest rate as a constant value provider and uses the
 * configured periodicity and allocation. A zero rate yields no compos at all.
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
import io.torravex.portfolio.impl.InterestCompo

/**
 * reconBalance is forwarded to ValuableBase together with ProductType.LIABILITY; interestRate is a
 * plain Double rather than a provider, so the compo gets a constant rate.
 */
data class Liability(
        override val tag: String
        , override val taxCode: String? = null
        , override val owner: Person? = null
        , override val reconBalance: Double = 0.0
        , val interestRate: Double = 0.0
        , val interestPeriodicity: Periodicity = Periodicity.YEARLY
        , val interestAllocation: FundsAllocation = FundsAllocation.DISBURSE
) : ValuableBase(tag, ProductType.LIABILITY, taxCode, owner, reconBalance) {
    /**
     * Every setter except tag accepts null, stores the value for build and returns this builder
     * for chaining.
     */
    class Builder {
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var interestRate: Double? = null
        private var interestPeriodicity: Periodicity? = null
        private var interestAllocation: FundsAllocation? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }
        fun owner(owner: Person?) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun interestRate(interestRate: Double?) = apply { this.interestRate = interestRate }
        fun interestPeriodicity(interestPeriodicity: Periodicity?) = apply { this.interestPeriodicity = interestPeriodicity }
        fun interestAllocation(interestAllocation: FundsAllocation?) = apply { this.interestAllocation = interestAllocation }

        /**
         * Only a missing tag fails, with IllegalArgumentException; a null balance or rate becomes
         * 0.0, periodicity YEARLY and allocation DISBURSE, matching the constructor defaults.
         */
        fun build(): Liability {
            return Liability(
                    tag = tag ?: throw IllegalArgumentException("tag is required")
                    , taxCode = taxCode
                    , owner = owner
                    , reconBalance = reconBalance ?: 0.0
                    , interestRate = interestRate ?: 0.0
                    , interestPeriodicity = interestPeriodicity ?: Periodicity.YEARLY
                    , interestAllocation = interestAllocation ?: FundsAllocation.DISBURSE
            )
        }
    }

    /**
     * Returns a new list on each call; with interestRate exactly 0.0 the list is empty, so the
     * position gets no compos from this holding.
     */
    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        //interest
        if (interestRate != 0.0) {
            // Any nonzero rate adds the compo, including a negative one; for example, interestRate
            // 0.05 with the other defaults yields one InterestCompo with a constant 0.05 rate,
            // YEARLY and DISBURSE.
            compos += InterestCompo(
                    pos,
                    rate = ValueProviders.constValue(interestRate),
                    periodicity = interestPeriodicity,
                    allocation = interestAllocation
            )
        }
        return compos
    }
}
