/*
 * Defines a component tied to one holding, from which its household comes; projection phase, zero
 * yield and the no-op lifecycle hook are defaults implementers may override.
 */
package io.torravex.compo

import io.torravex.engine.SimDate
import io.torravex.holding.Holding
import io.torravex.holding.ProjectionPhase
import io.torravex.household.Household

interface FinancialCompo {

    val tag: String

    val holding: Holding

    val household: Household
        get() = holding.household

    val projectionPhase: ProjectionPhase
        get() = ProjectionPhase.LIFECYCLE

    val `yield`: Double
        get() = 0.0

    fun getYield(date: SimDate): Double = 0.0

    fun handleLifecycle(date: SimDate) {}
}
