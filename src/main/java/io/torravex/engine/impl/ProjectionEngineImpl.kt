/*
 * Builds projection runs: the engine keeps a tax service and passes itself, with the household,
 * periodicity, environment and end date, into a new ProjectionRunImpl.
 */
package io.torravex.engine.impl

import io.torravex.engine.ProjectionEngine
import io.torravex.engine.ProjectionRun
import io.torravex.engine.SimDate
import io.torravex.enums.Periodicity
import io.torravex.env.Environment
import io.torravex.household.Household
import io.torravex.spi.ChTaxService

class ProjectionEngineImpl(override val taxService: ChTaxService) : ProjectionEngine {

    override fun createRun(
        household: Household,
        endDate: SimDate,
        periodicity: Periodicity,
        environment: Environment,
    ): ProjectionRun {
        // Only monthly or yearly steps are accepted; ONCE or QUARTERLY throws
        // IllegalStateException before any run exists.
        check(periodicity == Periodicity.MONTHLY || periodicity == Periodicity.YEARLY) { "periodicity must be MONTHLY or YEARLY" }

        return ProjectionRunImpl(this,
            household,
            periodicity,
            environment,
            endDate
        )
    }

}
