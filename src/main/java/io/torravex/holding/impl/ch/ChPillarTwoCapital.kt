package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.compo.impl.TransferCompo
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person
import kotlin.math.min

/**
 * Swiss Pillar 2 pension capital. Pillar 2 pension capital compos are generic and
 * parameterized to handle various pension plan subtypes.
 *
 * @property capitalWithdrawal fraction of capital to be withdrawn at [endDate] if not greater than 1, absolute value
 * otherwise
 */
abstract class ChPillarTwoCapital(
    override val tag: String,
    override val owner: Person? = null,
    override val productType: ProductType,
    override val taxCode: String? = null,
    open val vestedBenefits: Double,
    open val vestedBenefitsDate: SimDate,
    open val capitalWithdrawal: Double = 0.0,
    open val endDate: SimDate,
) : ValuableBase(tag, owner, ProductType.ASSET, taxCode, vestedBenefits) {

    /**
     * Compo names used as keys; the subclass companion redeclares the savings and premium names
     * with the same strings, so those pairs must stay equal.
     */
    companion object {
        const val CAPITAL_WITHDRAWAL_COMPO = "capitalWithdrawal"
        const val CAPITAL_ANNUITIZATION_COMPO = "capitalAnnuitization"
        const val EMPLOYEE_SAVINGS_COMPO = "employeeSavings"
        const val EMPLOYEE_PREMIUM_AND_FEES_COMPO = "employeePremiumAndFees"
    }

    /**
     * Both compos run once at the month after endDate and read the balance from before it, so they
     * split one balance rather than running in sequence.
     */
    override fun createCompos(): List<FinancialCompo> {

        val compos = mutableListOf<FinancialCompo>()

        //capital is either withdrawn or annuitized at the end of the pension plan

        if (capitalWithdrawal != 0.0) compos.add(
            TransferCompo(
                this,
                CAPITAL_WITHDRAWAL_COMPO,
                this,
                household.internalCash,
                { holdings, date -> withdrawal(getBalance(date - 1)) },
                Periodicity.ONCE,
                endDate + 1
            )
        )

        // Skipped only for exactly 1.0, because a full fractional withdrawal leaves nothing to
        // annuitize; an absolute withdrawal that equals the balance still adds this compo, which
        // then pays out zero.
        if (capitalWithdrawal != 1.0) compos.add(
            CashflowCompo(
                this,
                CAPITAL_ANNUITIZATION_COMPO,
                FundsUtilisation.COMPOUND,
                ValueProvider { holding, date -> //annuitize remaining capital if any
                    //TODO: apply a relevant interest rate
                    val prevEomBalance = getBalance(date - 1)
                    // The withdrawal rounded as it is booked, so that withdrawal plus annuitization
                    // always equals the prior month-end balance.
                    prevEomBalance - Math.rint(withdrawal(prevEomBalance))
                },
                FlowDirection.OUTGOING,
                Periodicity.ONCE,
                startDate = endDate + 1,
            )
        )

        return compos
    }

    /**
     * A value of at most 1 is read as a fraction of the prior month-end balance, so 0.4 on a
     * balance of 200000 withdraws 80000; a value above 1 is an absolute amount capped at that
     * balance, so 300000 on 200000 withdraws 200000.
     */
    private fun withdrawal(prevEomBalance: Double) =
        if (capitalWithdrawal <= 1)
            capitalWithdrawal * prevEomBalance
        else
            min(capitalWithdrawal, prevEomBalance)
}
