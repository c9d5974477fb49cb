/*
 * Component of a position whose portfolio is reached through the owning position; its lifecycle
 * hook does nothing unless overridden.
 */
package io.torravex.pos.model

interface PositionCompo {
    fun getPosition(): Position

    fun getTag(): String

    fun getPortfolio(): Portfolio {
        return getPosition().getPortfolio()
    }

    // no-op by default
    fun handleLifecycle(date: SimDate) {
    }
}
