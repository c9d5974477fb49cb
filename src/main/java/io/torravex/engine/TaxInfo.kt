/*
 * Groups, for one year, the location, civil status, household, partner and child inputs of a tax
 * calculation together with its result; partner2Info may be null.
 */
package io.torravex.engine

import io.torravex.enums.CivilStatus
import io.torravex.spi.ChTaxChild
import io.torravex.spi.ChTaxHouseholdInfo
import io.torravex.spi.ChTaxPersonalInfo
import io.torravex.spi.ChTaxResult

data class TaxInfo(
    val year : Int,
    val zip: Int,
    val civilStatus: CivilStatus,
    val householdInfo: ChTaxHouseholdInfo,
    val partner1Info: ChTaxPersonalInfo,
    val partner2Info: ChTaxPersonalInfo?,
    val children: List<ChTaxChild>,
    val taxResult: ChTaxResult
)
