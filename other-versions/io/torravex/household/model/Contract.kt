/*
 * Adds optional start and end dates to a holding.
 */
package io.torravex.household.model

import io.torravex.pos.model.SimDate

interface Contract : Holding {
    val startDate: SimDate?
    val endDate: SimDate?
}
