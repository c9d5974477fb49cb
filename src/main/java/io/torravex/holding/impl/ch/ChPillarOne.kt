package io.torravex.holding.impl.ch

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.engine.SimDate
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.Contract
import io.torravex.holding.base.HoldingBase
import io.torravex.household.Person

// TODO Calculate the fraction of missing years based on the household and the person's birthday

/**
 * Swiss pillar 1 (AHV)
 * [annualPension44] is the annual base pension of the owner. Widow pensions are calculated by [getWidowPension].
 *
 * TODO Couples marry / divorce in the simulated future. [startDate] should then be selected accordingly.
 */
data class ChPillarOne(
    override val tag: String,
    override val owner: Person,
    override val taxCode: String? = null,

    // if null, the pension starts the month after the owner's actual retirement date
    val pensionStartDate: SimDate? = null,

    val annualPension44: Double,
    val missingContributionYears: Int,
) : HoldingBase(tag, owner, ProductType.CONTRACT, taxCode), Contract {
    companion object {
        const val MAX_SINGLE_PENSION  = 29400.0   // in CHF  TODO Indexation
        const val MAX_COUPLE_PENSION  = 44100.0   // in CHF  TODO Indexation
        const val REDUCTION_PER_MISSING_YEAR =  2.27  // in %

        /** Deduction rate for pension, depending on months in advance. See [getSinglePension].*/
        private val deductionRateForAdvanceMonths = arrayOf(0.0, 0.6, 1.1, 1.7, 2.3, 2.8, 3.4, 4.0, 4.5, 5.1, 5.7, 6.2, 6.8, 7.4, 7.9, 8.5, 9.1, 9.6, 10.2, 10.8, 11.3, 11.9, 12.5, 13.0, 13.6)     // Indexes are months in advance

        /** Increase rate for pension, depending on quarters delayed after the statutory pension date.
         * See [getSinglePension].*/
        private val increaseRateForDelayedQuarters =  arrayOf(0.0, 0.0, 0.0, 0.0, 5.2, 6.6, 8.0, 9.4, 10.8, 12.3, 13.9, 15.5, 17.1, 18.8, 20.5, 22.2, 24.0, 25.8, 27.7, 29.6, 31.5 )
    }

    override val startDate: SimDate?
        get() = pensionStartDate

    override val endDate: SimDate?
        get() = lastDeathDate

    override fun createCompos(): List<FinancialCompo> =
        if ( isCouple() )
            createCoupleCompos()
        else
            createSingleCompos()

    private fun createSingleCompos(): List<FinancialCompo> {
        val list = mutableListOf<FinancialCompo>()

        val ownerStartDate = effectivePensionStartDate
        val ownerDeathDate = owner.deathDate

        val ownerAlive = ownerDeathDate == null || ownerDeathDate > ownerStartDate

        if ( ownerAlive )
            list += compo(getSinglePension(owner), ownerStartDate, ownerDeathDate)

        return list
    }

    private fun createCoupleCompos(): List<FinancialCompo> {
        val list = mutableListOf<FinancialCompo>()       // result

        val ownerStartDate = effectivePensionStartDate
        val ownerDeathDate = owner.deathDate
        val ownerAlive = ownerDeathDate == null || ownerDeathDate > ownerStartDate
        val ownerBasePension = getBasePension(owner)
        val ownerSinglePension = getSinglePension(owner)

        val partner = getPartner()
        // Fails with an exception if the partner has no pillar one holding in the household.
        val partnerPillarOne = household.holdings.filterIsInstance<ChPillarOne>().first { it.owner == partner }
        val partnerStartDate = partnerPillarOne.effectivePensionStartDate
        val partnerDeathDate = partner.deathDate
        // The day before the partner's pension starts, or the partner's death date if that is
        // earlier; it bounds the periods the owner is paid as a single.
        val partnerLastWorkDay = SimDate.min(partnerStartDate - 1, (partnerDeathDate ?: partnerStartDate - 1))
        val partnerAlive = partnerDeathDate == null || partnerDeathDate > partnerStartDate
        val partnerBasePension = getBasePension(partner)
        val partnerSinglePension = getSinglePension(partner)

        val commonDeathDate =
            if ( ownerDeathDate == null )
                partnerDeathDate
            else if ( partnerDeathDate == null )
                ownerDeathDate
            else
                SimDate.min(ownerDeathDate, partnerDeathDate)

        //liegt partnerLastWorkDay am oder nach dem pension start?
        if ( ownerAlive ) {
            // While the partner is still working, the owner draws the full single pension.
            if (partnerLastWorkDay >= ownerStartDate) {
                list += compo(
                    ownerSinglePension,
                    ownerStartDate,
                    if (ownerDeathDate == null) partnerLastWorkDay else SimDate.min(ownerDeathDate, partnerLastWorkDay)
                )
            }

            // both partners retired: owner receives his share of the couple pension
            if ( (commonDeathDate == null || (partnerStartDate < commonDeathDate && ownerStartDate < commonDeathDate) )) {
                // The couple share starts once both pensions have started and ends at the first
                // death.
                val compoStartDate = if (partnerStartDate > ownerStartDate) partnerStartDate else ownerStartDate

                var pension = ownerBasePension
                val undividedCouplePension = pension + partnerBasePension
                // Each partner's share is scaled by the same factor. Example: 30000 + 25000 =
                // 55000 scales the owner's 30000 to 30000 * 44100 / 55000 = 24054.55.
                if (undividedCouplePension > MAX_COUPLE_PENSION) {
                    // cap the sum of both pensions at the couple maximum
                    pension *= MAX_COUPLE_PENSION / undividedCouplePension
                }

                list += compo(pension, compoStartDate, commonDeathDate)
            }

            // partner dead, owner still alive
            if (partnerDeathDate != null && (ownerDeathDate == null || ownerDeathDate > (partnerDeathDate.plus(1)))) {
                // The owner keeps the own single pension only if it is at least the widow pension
                // derived from the partner's base pension.
                if (ownerSinglePension >= getWidowPension(partner)) {
                    list += compo(
                        pension = ownerSinglePension,
                        startDate = if (ownerStartDate > partnerDeathDate.plus(1)) ownerStartDate else partnerDeathDate.plus(1),
                        endDate = ownerDeathDate
                    )
                }
            }
        }


        // owner dead, partner still alive
        if (ownerDeathDate != null && (partnerDeathDate == null || partnerDeathDate > (ownerDeathDate.plus(1)))) {
            // The widow pension comes from this owner's base pension and is booked on this holding
            // for the surviving partner.
            var widowPension = getWidowPension()
            if ( ownerDeathDate.plus(1) <= partnerLastWorkDay ) {
                // until the partner's own pension starts
                list += compo(
                    pension = widowPension,
                    startDate = ownerDeathDate.plus(1),
                    endDate = partnerLastWorkDay
                )
            }
            // After the partner's own pension starts (and not before the owner's death), the widow
            // pension is paid only where it exceeds the partner's single pension.
            if ((partnerAlive) && (widowPension > partnerSinglePension)) {
                // after the partner's pension start, if the widow pension is higher
                list += compo(
                    pension = widowPension,
                    startDate = SimDate.max(partnerLastWorkDay.plus(1), ownerDeathDate.plus(1)),
                    endDate = partnerDeathDate
                )
            }
        }
        return list
    }


    private fun compo(pension: Double, startDate: SimDate, endDate: SimDate?) =
        CashflowCompo(
            holding = this,
            tag = "pension",
            fundsUtilisation = FundsUtilisation.DISBURSE,
            direction =  FlowDirection.INCOMING,
            periodicity = Periodicity.MONTHLY,
            amount = ValueProviders.constValue( pension / 12),
            startDate = startDate,
            endDate = endDate,
        )

    private fun getBasePension(person: Person) =
        getPillarOne(person)?.getBasePension() ?: 0.0

    private fun getSinglePension(person: Person) =
            getPillarOne(person)?.getSinglePension() ?: 0.0

    private fun getWidowPension(person: Person) =
            getPillarOne(person)?.getWidowPension() ?: 0.0

    private fun getPillarOne(person: Person): ChPillarOne? {
        return household.holdings.filterIsInstance<ChPillarOne>().firstOrNull { it.owner == person }
    }

    private fun getSinglePension(): Double {
        // Effect of income

        val basePension = getBasePension()
        var pension =
            if (basePension > MAX_SINGLE_PENSION)
                MAX_SINGLE_PENSION
            else
                basePension // minimum pension not implemented

        // Effect of early or delayed retirement
        val pillarOne = getPillarOne(owner)!!
        val statutoryRetirementDate = owner.getStatutoryRetirementDate()
        val personRetirementDate = pillarOne.effectivePensionStartDate
        if (personRetirementDate <= statutoryRetirementDate) {
            // Retiring in the statutory month itself counts as one month in advance and uses the
            // 0.6% entry; beyond 24 months the lookup goes out of bounds.
            val advanceMonths = statutoryRetirementDate - personRetirementDate + 1
            val deductionRate = deductionRateForAdvanceMonths[advanceMonths]
            pension *= 1 - deductionRate / 100
        } else if (personRetirementDate > statutoryRetirementDate + 1) {
            val delayedQuarters =
                (personRetirementDate - statutoryRetirementDate - 1) / 3
            val increaseRate = increaseRateForDelayedQuarters[delayedQuarters]
            pension *= 1 + increaseRate / 100
        }

        // Effect of missing years
        pension *= 1 - missingContributionYears * REDUCTION_PER_MISSING_YEAR / 100

        return pension
    }

    /** Widow pension paid to the surviving partner: 80% of the base pension, capped at the single maximum. */
    private fun getWidowPension(): Double {
        var pension = getBasePension() * 0.80

        // Example: base 40000 gives 32000, which is capped at 29400.
        if (pension > MAX_SINGLE_PENSION) pension = MAX_SINGLE_PENSION

        return pension
    }

    private fun getBasePension(): Double {
        // TODO Rounding
        return annualPension44
    }

    /** Only valid for couples. */
    private fun getPartner(): Person {
        if ( ! isCouple() )
            throw IllegalArgumentException("only valid for couples")

        return if (owner == household.partner1) household.partner2!! else household.partner1
    }

    /** The later death date of the owner and the partner; null if either has no death date. */
    private val lastDeathDate: SimDate?
        get() {
            // Without an owner death date the holding has no end date.
            val ownerDate = owner.deathDate ?: return null

            if ( ! isCouple() ) return ownerDate
            // A surviving partner without a death date draws the widow pension open-ended.
            val partnerDate = getPartner().deathDate ?: return null
            return SimDate.max(ownerDate, partnerDate)
        }

    /**
     * Initialised during construction, before the init block traces the holding.
     */
    private val effectivePensionStartDate = pensionStartDate ?: owner.getActualRetirementDate().plus(1)

    private fun isCouple(): Boolean = household.partner2 != null

    init { generateTrace() }
}
