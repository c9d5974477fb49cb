package io.torravex.household

import io.torravex.enums.Periodicity
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.impl.ProjectionEngineImpl
import io.torravex.util.SimDate

/**
 * A model of a household capable of producing an ever-evolving yet logically consistent table from which all data can be derived
 */
interface ProjectionEngine {

    /**
     * @return the underlying household associated with the engine
     */
    val household: Household

    /**
     * @return the periodicity of aggregation of the projection
     */
    val periodicity: Periodicity

    /**
     * @return the current state of the projection engine
     */
    val portfolio: Portfolio

    /**
     * @return a new portfolio associated with the supplied household
     */
    fun createPortfolio(household: Household): Portfolio

    /**
     * @param endDate the boundary date for table construction
     * @return a table representation of household data
     */
    fun getProjection(endDate: SimDate): List<ProjectionPeriod>

    /**
     * @param holding the holding indicated for table exclusivity
     * @param endDate the boundary date for table construction
     * @return a table representation of holding data
     */
    fun getProjection(holding: Holding, endDate: SimDate): List<ProjectionPeriod>

    /**
     * The build method is the factory for the engine and always returns a ProjectionEngineImpl. It
     * is marked JvmStatic so Java callers can write ProjectionEngine.build rather than going
     * through the Companion object. Each call creates a new engine, so repeated calls for one
     * household do not share state.
     */
    companion object {

        /**
         * Build a projection engine for a given household using a specific periodicity
         *
         * @param household a household for which projection data is to be derived
         * @param periodicity the periodicity of aggregation of the projection
         * @return a new household projection instance
         */
        @JvmStatic
        fun build(household: Household, periodicity: Periodicity) : ProjectionEngine = ProjectionEngineImpl(household, periodicity)

    }

}
