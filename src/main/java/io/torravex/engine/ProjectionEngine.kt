/*
 * Entry point for projections: build wraps a tax service in ProjectionEngineImpl, and createRun
 * prepares a household's run up to an end date.
 */
package io.torravex.engine

import io.torravex.engine.impl.ProjectionEngineImpl
import io.torravex.enums.Periodicity
import io.torravex.env.Environment
import io.torravex.household.Household
import io.torravex.spi.ChTaxService

interface ProjectionEngine {
    val taxService: ChTaxService

    fun createRun(
        household: Household,
        endDate: SimDate,
        periodicity: Periodicity,
        environment: Environment
    ): ProjectionRun

    companion object {
        /**
         * Lets Java callers write ProjectionEngine.build without naming Companion.
         */
        @JvmStatic
        fun build(taxService: ChTaxService): ProjectionEngine {
            return ProjectionEngineImpl(taxService)
        }
    }
}
