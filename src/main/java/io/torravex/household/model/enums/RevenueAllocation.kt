/*
 * Says how generated revenue is handled; Asset interest uses PAYOUT.
 */
package io.torravex.household.model.enums

enum class RevenueAllocation {
    PAYOUT,
    REINVESTMENT
}
