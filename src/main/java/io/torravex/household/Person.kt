package io.torravex.household

import io.torravex.engine.SimDate
import io.torravex.enums.Gender
import io.torravex.enums.Religion
import io.torravex.household.impl.PersonImpl
import kotlin.math.max
import kotlin.math.min

/**
 * An interface for a person living in the household : it defines the contract
 * that any implementation will have to support. Each implementing class has to
 * define some specific aggregations and behavior.
 */

interface Person {
    val tag: String
    val birthDate: SimDate

    val registeredGender: Gender
    val religiousAffiliation: Religion

    val retirementDate: SimDate?
    val deathDate: SimDate?

    fun getAgeAt(date: SimDate): Int {
        // The date difference is counted in months, and integer division drops the partial year.
        // For example, 779 months gives 64.
        return (date - birthDate) / SimDate.MONTHS_PER_YEAR
    }

    fun getActualRetirementDate(): SimDate {
        return retirementDate ?: getStatutoryRetirementDate()
    }

    // 65 years for men; for others 64 years plus three months per birth year after 1960, up to one year
    fun getStatutoryRetirementDate(): SimDate {
        // 65 * 12 is 780 months, which is 65 years. For a 1962 birth year, (64 + 0.25 * 2) * 12 is
        // 774 months. Years before 1960 give 64 years, and years from 1964 on give 65.
        return if (registeredGender == Gender.MALE) birthDate + 65 * SimDate.MONTHS_PER_YEAR
        else birthDate +
                ((64 + 0.25 * max(0, min(4, (birthDate.year - 1960)))) * SimDate.MONTHS_PER_YEAR).toInt()
    }

    /**
     * evaluates the end of salary date: takes the min of endDate (or the
     * actual retirement date if there is no endDate) and the death date.
     */
    fun getEndOfSalaryDate(endDate: SimDate?): SimDate? {
        val deathDate = deathDate
        val retirementDate = getActualRetirementDate()

        // Without an end date, the retirement date is used, capped at death.
        return if (endDate == null) {
            deathDate?.let { SimDate.min(retirementDate, it) } ?: retirementDate
        } else {
            deathDate?.let { SimDate.min(endDate, it) } ?: endDate
        }
    }

    /**
     * evaluates the end of expense date: takes the min of endDate and the
     * death date, whichever are given.
     */
    fun getEndOfExpenseDate(endDate: SimDate?): SimDate? {
        val deathDate = deathDate
        // When both dates are null, the result is null. When only the death date is set, the
        // result is the death date.
        return endDate?.let { deathDate?.let { dd -> SimDate.min(it, dd) } ?: it } ?: deathDate
    }

    companion object {
        @JvmStatic
        fun build(
            tag: String,
            birthDate: SimDate,
            registeredGender: Gender,
            religiousAffiliation: Religion = Religion.OTHER,
            retirementDate: SimDate? = null,
            deathDate: SimDate? = null
        ): Person {
            return PersonImpl(tag, birthDate, registeredGender, religiousAffiliation, retirementDate, deathDate)
        }
    }
}
