/*
 * Adds month-start and month-end hooks to booking callbacks, all no-ops by default.
 */
package io.torravex.engine

interface ProjectionListener : BookingListener {
    fun onStartOfMonth(date: SimDate): Unit {}

    fun onEndOfMonth(date: SimDate): Unit {}
}
