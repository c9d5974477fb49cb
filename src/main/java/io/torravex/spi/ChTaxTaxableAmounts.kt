package io.torravex.spi

/**
 * Taxable amounts that a simple tax calculation starts from, as the assemblies of ChTaxResult
 * give them.
 */
data class ChTaxTaxableAmounts(
    val taxableIncomeCanton: Double = 0.0,
    val taxableIncomeFederal: Double = 0.0,
    val taxableWealth: Double = 0.0,
    val taxableCapital: Double = 0.0
)
