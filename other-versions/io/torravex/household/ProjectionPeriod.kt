package io.torravex.household

import io.torravex.util.SimDate

/**
 * @return an un-aggregated representation of the household as at a given date
 */
data class ProjectionPeriod(
    /**
     * @return the date projection data is relevant
     */
    val date: SimDate,
    /**
     * @return aggregated projection data for the given date
     */
    val household: HouseholdPeriod,
    /**
     * @return detailed projection data for the given date
     */
    val holdings: Map<Holding, HoldingPeriod>)
