/*
 * Models a cash account valued through ValuableBase from its reconBalance. Its createCompos builds
 * exactly two InterestCompo entries, one for the credit side and one for the debit side. Both use
 * the account's interestPeriodicity and COMPOUND funds utilisation, and both take their rates from
 * the household environment.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.InterestCompo
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person

/**
 * A bank account, the classical receptacle for money :-)
 */
data class BankAccount(

    override val tag: String,

    override val owner: Person? = null,

    override val taxCode: String? = null,

    override val reconBalance: Double,

    val interestPeriodicity: Periodicity = Periodicity.YEARLY
) : ValuableBase(tag, owner, ProductType.VALUABLE, taxCode, reconBalance) {

    /**
     * generateTrace runs once per instance, after the primary-constructor properties such as
     * interestPeriodicity are already assigned.
     */
    init {
        generateTrace()
    }

    override fun createCompos(): List<FinancialCompo> {

        val compos = mutableListOf<FinancialCompo>()
        // The household environment must be set before compos are created; if it is null, the !!
        // throws a NullPointerException and no compos are returned.
        val environment = household.environment!!

        // Credit side: the amount comes from prevEomCreditBalance and accrues at
        // cashCreditInterestRate under the tag creditInterest.
        compos.add(
            InterestCompo(
                holding = this,
                tag = "creditInterest",
                amount = ValueProviders.prevEomCreditBalance(),
                interestRate = environment.cashCreditInterestRate,
                interestPeriodicity = interestPeriodicity,
                fundsUtilisation = FundsUtilisation.COMPOUND
            )
        )

        // Debit side mirrors the credit compo, swapping in prevEomDebitBalance and
        // cashDebitInterestRate; only the tags creditInterest and debitInterest tell the two
        // apart.
        compos.add(
            InterestCompo(
                holding = this,
                tag = "debitInterest",
                amount = ValueProviders.prevEomDebitBalance(),
                interestRate = environment.cashDebitInterestRate,
                interestPeriodicity = interestPeriodicity,
                fundsUtilisation = FundsUtilisation.COMPOUND
            )
        )

        return compos
    }
}
