/*
 * Declares two tax calculations that both return ChTaxResult: one works from raw household and
 * per-person data, the other from precomputed taxable amounts.
 */
package io.torravex.spi

import io.torravex.enums.CivilStatus
import io.torravex.enums.Religion

interface ChTaxService {
    /**
     * partner2Info defaults to null and children to an empty list.
     */
    fun getDetailedTaxes(
        taxYear: Int,
        zip: Int,
        civilStatus: CivilStatus,
        householdInfo: ChTaxHouseholdInfo,
        partner1Info: ChTaxPersonalInfo,
        partner2Info: ChTaxPersonalInfo? = null,
        children: List<ChTaxChild> = emptyList()
    ): ChTaxResult

    /**
     * Only confession1 is required; confession2 defaults to null.
     */
    fun getSimpleTaxes(
        taxYear: Int,
        zip: Int,
        civilStatus: CivilStatus,
        confession1: Religion,
        confession2: Religion? = null,
        taxableAmounts: ChTaxTaxableAmounts,
        children: List<ChTaxChild> = emptyList()
    ): ChTaxResult
}
