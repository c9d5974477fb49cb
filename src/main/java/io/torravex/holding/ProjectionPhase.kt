/*
 * Names the phases that Holding.hasLifecycle and handleLifecycle receive to choose which periodic
 * work runs.
 */
package io.torravex.holding

enum class ProjectionPhase {
	LIFECYCLE,
	EOM_TRANSFER,
	EOY_TAX,
	EOY_REBALANCE,
}
