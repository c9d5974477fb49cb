/*
 * Models a first-pillar state pension contract for one household member and turns it into monthly
 * pension payouts over the retirement years. createCompos takes the single path or the couple path
 * depending on whether the household has a second partner. Both paths derive annual amounts from
 * getBasePension, which adjusts annualPension44 for retiring early or late and for missing
 * contribution years, cap them, and wrap each period in a monthly cashflow. In the couple path,
 * the partner's amounts come from the partner's own ChPillarOne in the household's holdings, and a
 * partner without one counts as zero.
 */
package io.torravex.household.impl

import io.torravex.enums.FundsAllocation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.household.Contract
import io.torravex.household.Person
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.ValueProviders
import io.torravex.portfolio.impl.CashflowCompo
import io.torravex.util.SimDate

data class ChPillarOne(
    override val tag: String,
    override val taxCode: String? = null,
    override val owner: Person,
    val annualPension44: Double? = 0.0,
    val missingContributionYears: Int? = 0
) : HoldingBase(tag, ProductType.CONTRACT, taxCode, owner), Contract {
    /**
     * Payouts begin one step after the owner's actual retirement date, the same start the single
     * path uses for its only payout.
     */
    override val startDate get() = owner.actualRetirementDate.plus(1)
    /**
     * The later of the owner's and partner2's death dates. It is null whenever the owner's death
     * date is null, which leaves the contract open-ended.
     */
    override val endDate get()= lastDeathDate()

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        return if (isCouple()) createCoupleCompos(pos)
        else createSingleCompos(pos)
    }

    class Builder {
        private var tag: String? = null
        private var taxCode: String? = null
        private var owner: Person? = null
        private var annualPension44: Double? = null
        private var missingContributionYears: Int? = null

        fun tag(tag: String) = apply {
            this.tag = tag
        }

        fun taxCode(taxCode: String?) = apply {
            this.taxCode = taxCode
        }

        fun owner(owner: Person) = apply {
            this.owner = owner
        }

        fun annualPension44(annualPension44: Double?) = apply {
            this.annualPension44 = annualPension44
        }

        fun missingContributionYears(missingContributionYears: Int?) = apply {
            this.missingContributionYears = missingContributionYears
        }

        /**
         * Only tag and owner are mandatory; null pension figures become 0.
         */
        fun build(): ChPillarOne {
            requireNotNull(tag) { "tag is required" }
            requireNotNull(owner) { "owner is required" }

            return ChPillarOne(
                tag = tag!!,
                taxCode = taxCode,
                owner = owner!!,
                annualPension44 = annualPension44 ?: 0.0,
                missingContributionYears = missingContributionYears ?: 0,
            )
        }
    }

    private fun createSingleCompos(pos: Position): List<PositionCompo> {
        val ownerRetirementDate = owner.actualRetirementDate
        val ownerDeathDate = owner.deathDate

        // If the owner dies on or before the retirement date, there is no payout at all. A null
        // death date means the pension runs with no end date.
        return if (ownerDeathDate == null || ownerDeathDate > ownerRetirementDate) {
            val pension = getSinglePension(owner)
            listOf(getPensionCompo(pos, pension, ownerRetirementDate.plus(1), ownerDeathDate))
        } else listOf()
    }

    private fun createCoupleCompos(pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        val ownerRetirementDate = owner.actualRetirementDate
        val ownerDeathDate = owner.deathDate
        val ownerHasRetirementPhase = ownerDeathDate == null || ownerDeathDate > ownerRetirementDate
        val ownerBasePension = getBasePension(owner)
        val ownerSinglePension = getSinglePension(owner)

        val partner = getPartner()
        val partnerRetirementDate = partner.actualRetirementDate
        val partnerDeathDate = partner.deathDate
        // The day the partner stops working is their retirement date, or their death date if that
        // comes first. For example, retiring in 2040 and dying in 2035 gives 2035.
        val partnerEndOfWorkDate = SimDate.min(partnerRetirementDate, partnerDeathDate ?: partnerRetirementDate)
        val partnerHasRetirementPhase = partnerDeathDate == null || partnerDeathDate > partnerRetirementDate
        val partnerBasePension = getBasePension(partner)
        val partnerSinglePension = getSinglePension(partner)

        // This is null only when neither person has a death date.
        val firstDeathDate = when {
            ownerDeathDate == null -> partnerDeathDate
            partnerDeathDate == null -> ownerDeathDate
            else -> SimDate.min(ownerDeathDate, partnerDeathDate)
        }

        // owner has a retirement phase
        if (ownerHasRetirementPhase) {
            // partner works after owner's retirement
            if (partnerEndOfWorkDate > ownerRetirementDate) {
                // While the partner still works, the retired owner draws the capped single pension
                // until the partner stops working or the owner dies, whichever comes first.
                val workEndDate = if (ownerDeathDate == null) partnerEndOfWorkDate
                else SimDate.min(ownerDeathDate, partnerEndOfWorkDate)
                compos.add(getPensionCompo(pos, ownerSinglePension, ownerRetirementDate.plus(1), workEndDate))
            }

            // both are in retirement
            if (firstDeathDate == null || firstDeathDate > partnerRetirementDate && firstDeathDate > ownerRetirementDate) {
                val retirementStartDate = SimDate.max(partnerRetirementDate, ownerRetirementDate).plus(1)
                // Example: an owner base of 30000 and a partner base of 25000 sum to 55000, which
                // is above 44100. The owner's share is multiplied by 44100/55000, giving about
                // 24054.
                var pension = ownerBasePension
                val couplePension = pension + partnerBasePension
                // scale the owner's share so that the couple stays within the couple maximum
                if (couplePension > MaxCouplePension) pension *= (MaxCouplePension / couplePension)
                compos.add(getPensionCompo(pos, pension, retirementStartDate, firstDeathDate))
            }

            // partner dies during owner's retirement but before owner dies
            if (partnerDeathDate != null && (ownerDeathDate == null || partnerDeathDate.plus(1) < ownerDeathDate)) {
                // The owner keeps the single pension only if it is at least the widow pension from
                // the partner's contract. In the partner's own contract, the widow branch pays
                // only when the widow pension is strictly larger. Once the survivor is retired,
                // this means exactly one of the two contracts pays for that period.
                if (ownerSinglePension >= getWidowPension(partner)) {
                    // Starts after the later of the partner's death and the owner's retirement, so
                    // a death before retirement does not pay early.
                    val deathStartDate = SimDate.max(partnerDeathDate, ownerRetirementDate).plus(1)
                    compos.add(getPensionCompo(pos, ownerSinglePension, deathStartDate, ownerDeathDate))
                }
            }
        }

        // owner dies before partner in retirement
        if (ownerDeathDate != null && (partnerDeathDate == null || ownerDeathDate.plus(1) < partnerDeathDate)) {
            // This widow pension comes from this contract's own base pension and goes to the
            // surviving partner.
            val widowPension = getWidowPension()

            // partner work after owner's death
            if (ownerDeathDate.plus(1) < partnerEndOfWorkDate) {
                // A partner who is still working receives the widow pension from the day after the
                // owner's death until they stop working.
                compos.add(getPensionCompo(pos, widowPension, ownerDeathDate.plus(1), partnerEndOfWorkDate))
            }

            // partner in retirement
            if (partnerHasRetirementPhase && widowPension > partnerSinglePension) {
                // Starts after the later of the partner's end of work and the owner's death, so it
                // never overlaps the working-phase widow payout above.
                compos.add(getPensionCompo(pos, widowPension, SimDate.max(partnerEndOfWorkDate, ownerDeathDate).plus(1), partnerDeathDate))
            }
        }

        return compos
    }

    /**
     * Turns an annual amount into twelve monthly payouts in the given range. For example, 29400 a
     * year becomes 2450 a month.
     */
    private fun getPensionCompo(
        pos: Position,
        pension: Double,
        startDate: SimDate,
        endDate: SimDate?
    ): PositionCompo = CashflowCompo(
        pos, "pension", FundsAllocation.DISBURSE,
        valueProvider = ValueProviders.constValue(pension / 12), // monthly pension
        quantity = 1, periodicity = Periodicity.MONTHLY,
        startDate = startDate, endDate = endDate
    )

    private fun getBasePension(person: Person): Double {
        return getPillarOne(person)?.getBasePension() ?: 0.0
    }

    private fun getSinglePension(person: Person): Double {
        return getPillarOne(person)?.getSinglePension() ?: 0.0
    }

    private fun getWidowPension(person: Person): Double {
        return getPillarOne(person)?.getWidowPension() ?: 0.0
    }

    /**
     * Returns the first ChPillarOne in the household owned by this person. The callers treat a
     * missing contract as zero.
     */
    private fun getPillarOne(person: Person): ChPillarOne? =
        household.holdings.filterIsInstance<ChPillarOne>().find { it.owner == person }

    private fun getSinglePension(): Double {
        var pension = getBasePension()
        if (pension > MaxSinglePension) pension = MaxSinglePension
        return pension
    }

    private fun getWidowPension(): Double {
        // The widow pension is 80% of the base, capped at the single maximum. For example, a base
        // of 40000 gives 32000, which is capped to 29400.
        var pension = 0.8 * getBasePension()
        if (pension > MaxSinglePension) pension = MaxSinglePension
        return pension
    }

    /**
     * Example: 30000 at age 44, retiring two years early, gives a factor of 1 - 6.8*2/100 = 0.864
     * and so 25920. Three missing years then give a factor of 1 - 2.27*3/100 = 0.9319, for about
     * 24155.
     */
    private fun getBasePension(): Double {
        var pension = annualPension44 ?: return 0.0

        val retirementAge = owner.actualRetirementAge
        val stdRetirementAge = owner.statutoryRetirementAge
        if (retirementAge < stdRetirementAge) {
            val ageDiff = stdRetirementAge - retirementAge
            pension *= 1 - ReductionPerAdvanceYear * ageDiff / 100
        } else if (retirementAge > stdRetirementAge) {
            val ageDiff = retirementAge - stdRetirementAge
            pension *= 1 + IncreasePerDelayedYear * ageDiff / 100
        }
        missingContributionYears?.let { pension *= 1 - ReductionPerMissingYear * it / 100 }

        return pension
    }

    private fun getPartner(): Person {
        require(isCouple()) { "only valid for couples" }
        // If the owner is not partner1, the owner is taken to be partner2, and partner1 is
        // returned.
        return if (owner == household.partner1) household.partner2!! else household.partner1
    }

    private fun lastDeathDate(): SimDate? {
        return owner.deathDate
            ?.let { date -> household.partner2?.deathDate?.let { SimDate.max(date, it) } ?: date }
    }

    private fun isCouple(): Boolean {
        return household.partner2 != null
    }

    /**
     * The caps are annual amounts. The rates are percentage points per year.
     */
    companion object {
        const val MaxSinglePension = 29400.0
        const val MaxCouplePension = 44100.0
        const val ReductionPerMissingYear = 2.27
        const val ReductionPerAdvanceYear = 6.8
        const val IncreasePerDelayedYear = 5.2
    }
}
