/*
 * Describes a bank account whose interest is modelled as position components. createCompos builds
 * one InterestCompo per nonzero rate: credit interest valued from
 * ValueProviders.prevEomCreditBalance() and debit interest from prevEomDebitBalance(). Both
 * compound at the account's own periodicity. The nested Builder gathers optional settings and
 * turns them into an immutable account, applying defaults.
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
 * The product type is always passed to ValuableBase as ProductType.VALUABLE; callers cannot choose
 * it.
 */
data class BankAccount
        (
        override val tag: String,
        override val taxCode: String? = null,
        override val owner: Person? = null,
        override val reconBalance: Double = 0.0,
        val creditInterestRate: Double? = 0.0,
        val debitInterestRate: Double? = 0.0,
        val interestPeriodicity: Periodicity = Periodicity.YEARLY
) : ValuableBase(tag, ProductType.VALUABLE, taxCode, owner, reconBalance) {

    override fun createCompos(portfolio: Portfolio, pos: Position) =
        mutableListOf<PositionCompo>().apply {
            // A null rate and a zero rate are both skipped, so no component is created for them.
            // For example, credit 0.02 with debit 0.0 yields a list holding only the credit
            // component.
            if (creditInterestRate != null && creditInterestRate != 0.0)
                add(
                    InterestCompo(
                        pos, "creditInterest",
                        valueProvider = ValueProviders.prevEomCreditBalance(),
                        interestProvider = ValueProviders.constValue(creditInterestRate),
                        periodicity = interestPeriodicity,
                        fundsAllocation = FundsAllocation.COMPOUND
                    )
                )
            // This check is independent of the credit branch, so an account with both rates gets
            // two components, credit first.
            if (debitInterestRate != null && debitInterestRate != 0.0)
                add(
                    InterestCompo(
                        pos, "debitInterest",
                        valueProvider = ValueProviders.prevEomDebitBalance(),
                        interestProvider = ValueProviders.constValue(debitInterestRate),
                        periodicity = interestPeriodicity,
                        fundsAllocation = FundsAllocation.COMPOUND
                    )
                )
        }

    class Builder {
        /**
         * The fields are nullable so that a value never set can be told apart from one that was
         * set; build() swaps in defaults for unset values.
         */
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var reconBalance: Double? = null
        private var creditInterestRate: Double? = null
        private var debitInterestRate: Double? = null
        private var interestPeriodicity: Periodicity? = null

        fun tag(tag: String) = apply { this.tag = tag }
        fun taxCode(taxCode: String?) = apply { this.taxCode = taxCode }
        fun owner(owner: Person?) = apply { this.owner = owner }
        fun reconBalance(reconBalance: Double?) = apply { this.reconBalance = reconBalance }
        fun creditInterestRate(creditInterestRate: Double?) = apply { this.creditInterestRate = creditInterestRate }
        fun debitInterestRate(debitInterestRate: Double?) = apply { this.debitInterestRate = debitInterestRate }
        fun interestPeriodicity(interestPeriodicity: Periodicity?) = apply { this.interestPeriodicity = interestPeriodicity }

        /**
         * build() throws IllegalArgumentException if tag was never set. A null rate passed to the
         * builder becomes 0.0, so rates built this way are never null.
         */
        fun build() = BankAccount(
            tag = this.tag ?: throw IllegalArgumentException("tag is required"),
            taxCode = this.taxCode,
            owner = this.owner,
            reconBalance = this.reconBalance ?: 0.0,
            creditInterestRate = this.creditInterestRate ?: 0.0,
            debitInterestRate = this.debitInterestRate ?: 0.0,
            interestPeriodicity = this.interestPeriodicity ?: Periodicity.YEARLY
        )
    }
}
