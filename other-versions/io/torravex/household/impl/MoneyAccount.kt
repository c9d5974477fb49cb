/*
 * Models a money account whose interest is split by the sign of the balance. createCompos adds a
 * "creditInterest" component, which reads its balance from ValueProviders.prevEomCreditBalance().
 * It also adds a "debitInterest" component, which reads from prevEomDebitBalance(). Each one is
 * added only when its rate is neither null nor zero, and both compound at the same
 * interestPeriodicity. The Builder turns unset rates into 0.0, so accounts it builds never carry
 * null rates, although the constructor accepts them.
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

data class MoneyAccount(override val tag: String,
                        override val owner: Person? = null,
                        override val reconBalance: Double = 0.0,
                        val creditInterestRate: Double? = 0.0,
                        val debitInterestRate: Double? = 0.0,
                        val interestPeriodicity: Periodicity = Periodicity.YEARLY)
    : ValuableBase() {

    /**
     * The product type is VALUABLE here, not ASSET as in Asset.
     */
    override val productType = ProductType.VALUABLE

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = ArrayList<PositionCompo>()
        // The null check is needed because the rates are nullable. It also smart-casts the rate to
        // Double for constValue.
        if (creditInterestRate != null && creditInterestRate != 0.0) {
            // The distinct tags keep the credit and debit components apart on the same position.
            val compo: PositionCompo = InterestCompo(pos, tag = "creditInterest",
                    rateVP = ValueProviders.constValue(creditInterestRate),
                    balanceVp = ValueProviders.prevEomCreditBalance(),
                    rateFreq = interestPeriodicity, interestAlloc = FundsAllocation.COMPOUND)
            compos += compo
        }
        // A rate set to 0.0 or left null adds no debit component, so an overdraft then earns no
        // interest charge from this account.
        if (debitInterestRate != null && debitInterestRate != 0.0) {
            val compo: PositionCompo = InterestCompo(pos, tag = "debitInterest",
                    rateVP = ValueProviders.constValue(debitInterestRate),
                    balanceVp = ValueProviders.prevEomDebitBalance(),
                    rateFreq = interestPeriodicity, interestAlloc = FundsAllocation.COMPOUND)
            compos += compo
        }
        return compos
    }

    class Builder {
        private var tag: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var creditInterestRate: Double? = null
        private var debitInterestRate: Double? = null
        private var interestPeriodicity: Periodicity? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun owner(owner: Person?) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun creditInterestRate(creditInterestRate: Double?) = apply { this.creditInterestRate = creditInterestRate }
        fun debitInterestRate(debitInterestRate: Double?) = apply { this.debitInterestRate = debitInterestRate }
        fun interestPeriodicity(interestPeriodicity: Periodicity?) = apply { this.interestPeriodicity = interestPeriodicity }
        /**
         * Throws IllegalArgumentException without a tag. Null rates become 0.0, which createCompos
         * then skips.
         */
        fun build() = MoneyAccount(
                tag = tag ?: throw IllegalArgumentException("tag is required"),
                owner = owner,
                reconBalance = reconBalance ?: 0.0,
                creditInterestRate = creditInterestRate ?: 0.0,
                debitInterestRate = debitInterestRate ?: 0.0,
                interestPeriodicity = interestPeriodicity ?: Periodicity.YEARLY
        )
    }

}
