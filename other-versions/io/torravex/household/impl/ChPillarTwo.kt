/*
 * Models a person's second-pillar pension asset and turns its projected vested benefits at
 * retirement into portfolio positions. createPositions splits the projected amount into two parts:
 * a capital part, given as a percentage or an absolute amount, and the remaining pension base.
 * Each non-zero part gets its own position, whose compos come from createCapitalCompos or
 * createPensionCompos. The capital position is fed monthly and emptied into the portfolio's
 * internal cash the day after retirement. The pension position pays a constant monthly amount from
 * then on, and Builder assembles instances, defaulting missing amounts.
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
import io.torravex.portfolio.impl.PositionImpl
import io.torravex.portfolio.impl.TransferCompo
import io.torravex.util.SimDate
import kotlin.math.min

data class ChPillarTwo(
    override val tag: String,
    override val taxCode: String? = null,
    override val owner: Person,
    val vestedBenefits: Double = 0.0,
    val projectedVestedBenefits: Double = 0.0,
    val capitalWithdrawal: Double = 0.0,
    val conversionRate: Double = 0.0

): ValuableBase(tag, ProductType.ASSET, taxCode, owner, vestedBenefits ) {

    /**
     * The reconciliation balance reported for the asset is the full current vested benefits, while
     * bookReconciliation books only the capital share of them.
     */
    override val reconBalance: Double = vestedBenefits

    /**
     * Part of the current vested benefits that is allocated to the capital withdrawal.
     * A capitalWithdrawal above 100 is an absolute amount, capped at the projected vested benefits and converted to a quota of them.
     */
    private val capitalVestedBenefits: Double
        get() {
            // Values up to and including 100 are read as a percentage. For example, 250000 against
            // a projected 500000 gives a quota of 50, so vestedBenefits of 100000 yields 50000.
            val capitalQuota = if (capitalWithdrawal <= 100)
                        capitalWithdrawal
                    else
                        100 * min(capitalWithdrawal, projectedVestedBenefits) / projectedVestedBenefits
            return capitalQuota/100 * vestedBenefits
        }

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        throw NotImplementedError()
    }

    override fun createPositions(portfolio: Portfolio): List<Position> {
        val retirementDate = owner.actualRetirementDate
        val deathDate = owner.deathDate
        // No positions are created when the owner dies on or before retirement, or when nothing is
        // projected, so neither capital nor pension is ever scheduled.
        if (deathDate != null && deathDate <= retirementDate) return listOf()
        if (projectedVestedBenefits == 0.0) return listOf()

        val poss = mutableListOf<Position>()
        // This local shadows the property and always holds an absolute amount. For example, 40
        // against a projected 500000 gives 200000, while 600000 is capped at 500000, which leaves
        // no pension base.
        val capitalWithdrawal = if (capitalWithdrawal <= 100)
                            capitalWithdrawal / 100 * projectedVestedBenefits
                        else
                            min(capitalWithdrawal, projectedVestedBenefits)

        if (capitalWithdrawal > 0.0) {
            // The capital part is booked as an ASSET position, while the pension part below
            // becomes a CONTRACT position.
            val pos = PositionImpl(portfolio, this, ProductType.ASSET)
            pos.compos = createCapitalCompos(portfolio, pos, capitalWithdrawal)
            poss.add(pos)
        }

        // Continuing the example, a capital amount of 200000 out of a projected 500000 leaves a
        // pension base of 300000.
        val pensionBase = projectedVestedBenefits - capitalWithdrawal
        if (pensionBase > 0.0) {
            val pos = PositionImpl(portfolio, this, ProductType.CONTRACT)
            pos.compos = createPensionCompos(portfolio, pos, pensionBase )
            poss.add(pos)
        }
        return poss
    }

    override fun bookReconciliation(position: Position, date: SimDate) {
        // Booking is skipped when the capital share is zero, so a plan with no capital withdrawal
        // records no reconciliation here.
        if (capitalVestedBenefits != 0.0)
            position.bookReconciliation(date, capitalVestedBenefits)
    }

    class Builder {
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var vestedBenefits: Double? = null
        private var projectedVestedBenefits: Double? = null
        private var capitalWithdrawal: Double? = null
        private var conversionRate: Double? = null

        fun tag(tag: String): Builder { this.tag = tag; return this }
        fun taxCode(taxCode: String?): Builder { this.taxCode = taxCode; return this }
        fun owner(owner: Person): Builder { this.owner = owner; return this }
        fun vestedBenefits(vestedBenefits: Double?): Builder { this.vestedBenefits = vestedBenefits; return this }
        /**
         * Despite its parameter name, this sets the projected vested benefits rather than the
         * current ones.
         */
        fun projectedVestedBenefits(vestedBenefits: Double?): Builder { this.projectedVestedBenefits = vestedBenefits; return this }
        fun capitalWithdrawal(capitalWithdrawal: Double?): Builder { this.capitalWithdrawal = capitalWithdrawal; return this }
        fun conversionRate(conversionRate: Double?): Builder { this.conversionRate = conversionRate; return this }

        // Creates the instance; tag and owner are required, missing amounts default to 0
        fun build(): ChPillarTwo {
            val t = tag ?: throw IllegalArgumentException("tag is required")
            val tc = taxCode
            val o = owner ?: throw IllegalArgumentException("owner is required")
            val v = vestedBenefits ?: 0.0
            val pv = projectedVestedBenefits ?: 0.0
            val cw = capitalWithdrawal ?: 0.0
            val cr = conversionRate ?: 0.0

            return ChPillarTwo(
                tag = t,
                taxCode = tc,
                owner = o,
                vestedBenefits = v,
                projectedVestedBenefits = pv,
                capitalWithdrawal = cw,
                conversionRate = cr
            )
        }
    }

    private fun createCapitalCompos(
        portfolio: Portfolio, pos: Position,
        capitalWithdrawal: Double
    ): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        val retirementDate = owner.actualRetirementDate
        // Contributions stop at the owner's end-of-expense date, falling back to the retirement
        // date when that lookup returns null.
        val endOfExpenseDate = owner.getEndOfExpenseDate(retirementDate) ?: retirementDate
        // This is the capital still to be accumulated beyond today's vested share, spread evenly
        // over the gap between the portfolio's reconciliation date and retirement. For example,
        // (200000 - 80000) is divided by that gap.
        val monthlyDepositInCH =
            (capitalWithdrawal - capitalVestedBenefits) / (retirementDate.minus(portfolio.reconDate))
        val contribCompo = CashflowCompo(
            parent = pos,
            tag = "capitalContribution",
            allocation = FundsAllocation.COMPOUND,
            amountProvider = ValueProviders.constValue(monthlyDepositInCH),
            opSign = 1,
            periodicity = Periodicity.MONTHLY,
            endDate = endOfExpenseDate
        )
        compos.add(contribCompo)

        // The transfer moves the whole capital amount out of this position (opSign -1) into
        // internal cash once, on the day after retirement.
        val withdrawalCompo = TransferCompo(
            parent = pos,
            tag = "capitalWithdrawal",
            posProvider = pos,
            otherPosProvider = portfolio.internalCash,
            amountProvider = ValueProviders.constValue(capitalWithdrawal),
            opSign = -1,
            periodicity = Periodicity.MATURITY,
            date = retirementDate.plus(1)
        )
        compos.add(withdrawalCompo)
        return compos
    }

    private fun createPensionCompos(
        portfolio: Portfolio,
        pos: Position, pensionBase: Double
    ): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        val retirementDate = owner.actualRetirementDate
        val deathDate = owner.deathDate
        // The conversion rate is an annual percentage applied to the base and split into twelve.
        // For example, a base of 300000 at 6 gives 1500 per month.
        val provider = ValueProviders.constValue(pensionBase * conversionRate / 100 / 12)
        // With DISBURSE allocation, the monthly pension starts the day after retirement, matching
        // the capital payout date, and runs until the owner's death date.
        val pensionCompo = CashflowCompo(
            parent = pos,
            tag = "pension",
            allocation = FundsAllocation.DISBURSE,
            amountProvider = provider,
            opSign = 1,
            periodicity = Periodicity.MONTHLY,
            startDate = retirementDate.plus(1),
            endDate = deathDate,
        )
        compos.add(pensionCompo)
        return compos
    }

}
