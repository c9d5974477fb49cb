package io.torravex.engine

import com.fasterxml.jackson.annotation.JsonValue
import java.time.LocalDate

/**
 * Represents a time interval in months since a specific moment,
 * such as a birth date. It's used to express a person's age in a year-month format
 * relative to a simulation start date.
 *
 * Note that SimAge does not take days into account. An age is simply the
 * difference in years and months between two dates.
 *
 * @param totalMonths Total number of months since the start date
 */
class SimAge(val totalMonths: Int) : Comparable<SimAge> {

    /**
     * The age in years, calculated by dividing the total months by 12
     */
    val years: Int = totalMonths / MONTHS_PER_YEAR
    
    /**
     * The remaining months after accounting for the full years
     */
    val months: Int = totalMonths % MONTHS_PER_YEAR
    
    /**
     * Secondary constructor that accepts years and months and computes total months
     */
    constructor(years: Int, months: Int) : this(years * MONTHS_PER_YEAR + months)
    
    /**
     * Creates a new SimAge by adding months to this age
     */
    fun addMonths(months: Int): SimAge {
        return SimAge(totalMonths + months)
    }
    
    /**
     * Compares this SimAge with another SimAge
     */
    override fun compareTo(other: SimAge): Int {
        // Plain subtraction, so only the sign is meaningful; it can overflow for extreme totals of
        // opposite sign.
        return totalMonths - other.totalMonths
    }

    operator fun plus(months: Int): SimAge = addMonths(months)

    operator fun minus(months: Int): SimAge = addMonths(-months)

    /**
     * Difference in months, e.g. 40.00 minus 39.09 is 3.
     */
    operator fun minus(other: SimAge): Int {
        return this.totalMonths - other.totalMonths
    }

    @JsonValue
    override fun toString(): String {
        // Jackson serializes the value as this string, e.g. 477 months becomes "039.09". Negative
        // totals give negative parts in both fields.
        return "%03d.%02d".format(years, months)
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimAge) return false
        
        // For the same totalMonths, years and months are identical, so this matches hashCode.
        return years == other.years && months == other.months
    }
    
    override fun hashCode(): Int {
        return totalMonths
    }

    companion object {
        // Number of months in a year
        const val MONTHS_PER_YEAR = 12

        /**
         * Creates a SimAge from birth date and current simulation date
         * 
         * @param birthDate The date of birth
         * @param date The current date in the simulation
         * @return A SimAge representing the age difference between the two dates
         */
        @JvmStatic
        fun of(birthDate: LocalDate, date: LocalDate): SimAge {
            // Day of month is ignored: born 1980-06-30, on 2020-06-01 this gives 40 years 0 months
            // (480 months).
            val years = date.year - birthDate.year
            // May be negative when the date's month is earlier than the birth month; the years
            // term absorbs it, e.g. 2020-03 minus 1980-06 is 40*12 - 3 = 477.
            val months = date.monthValue - birthDate.monthValue

            return SimAge(years * MONTHS_PER_YEAR + months)
        }
        
        /**
         * Creates a simple SimAge representing a whole number of years
         * 
         * @param years The age in full years
         * @return A SimAge of the specified number of years with zero months
         */
        @JvmStatic
        fun of(years: Int): SimAge = SimAge(years * MONTHS_PER_YEAR)
    }
}
