/*
 * Declares a household of persons and holdings reconciled at one date, with a factory that returns
 * HouseholdImpl.
 */
package io.torravex.household.model

import io.torravex.household.model.impl.HouseholdImpl
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.SimDate

interface Household {
    val persons: List<Person>
    val reconDate: SimDate
    val holdings: List<Holding>

    /**
     * HouseholdImpl builds a fresh portfolio on each call and steps it date by date up to endDate.
     */
    fun calcProjection(endDate: SimDate): Portfolio
}

fun createHousehold(persons: List<Person>, reconDate: SimDate, holdings: List<Holding>): Household =
    HouseholdImpl(persons, reconDate, holdings)
