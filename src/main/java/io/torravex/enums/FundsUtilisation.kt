/*
 * Two choices for how funds are used: disbursed or compounded.
 */
package io.torravex.enums

enum class FundsUtilisation {
    DISBURSE,
    COMPOUND
}
