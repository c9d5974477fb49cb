package io.torravex.enums

/**
 * Determines the final disposition of surplus funds that have not been allocated yet.
 */
enum class FundsAllocation {
    /**
     * Surplus funds should be disbursed.
     */
    DISBURSE,

    /**
     * Surplus funds should be added to portfolio.
     */
    COMPOUND
}
