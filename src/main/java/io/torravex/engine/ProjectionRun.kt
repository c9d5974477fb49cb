package io.torravex.engine

import io.torravex.enums.Periodicity
import io.torravex.env.Environment
import io.torravex.household.Household
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Interface for periodic projection run.
 */
interface ProjectionRun {

    /**
     * Engine running this projection
     */
    val engine: ProjectionEngine

    /**
     * Simulated household
     */
    val household: Household

    /**
     * Frequency of the projection periods
     */
    val periodicity: Periodicity

    /**
     * Simulation environment
     */
    val environment: Environment

    /**
     * End of projection simulation date
     */
    val endDate: SimDate

    /**
     * Flow of [ProjectionPeriod] items produced by the projection simulation.
     */
    val projection: Flow<ProjectionPeriod>

    /**
     * Blocks the calling thread until the flow completes, handing each period to the consumer in
     * emission order; a consumer exception ends collection and propagates to the caller.
     */
    fun consumeProjection(consumer: ProjectionConsumer) {
        runBlocking {
            projection.collect {
                consumer.accept(it)
            }
        }
    }
}
