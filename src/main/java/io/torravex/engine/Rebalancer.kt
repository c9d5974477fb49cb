package io.torravex.engine

/**
 * Rebalancing settings of a [Household], holding an optional target cash balance.
 */
data class Rebalancer(
        val targetCashBalance: Double?,
) {

    /**
     * Builder for [Rebalancer].
     */
    class Builder {

        /**
         * Null means no target cash balance is set. A builder that never calls the setter produces
         * a Rebalancer without a target.
         */
        private var targetCashBalance: Double? = null

        /**
         * Passing null clears a target that was set earlier.
         */
        fun targetCashBalance(targetCashBalance: Double?): Builder {
            this.targetCashBalance = targetCashBalance
            return this
        }

        fun build(): Rebalancer {
            return Rebalancer(targetCashBalance)
        }
    }
}
