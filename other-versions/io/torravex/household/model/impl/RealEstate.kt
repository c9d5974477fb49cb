/*
 * Represents a real-estate asset of type ASSET and derives up to two cashflow components from it,
 * maintenance and then rental income, each added only when its input is non-null and non-zero.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Valuable
import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.ValueProviders
import io.torravex.pos.model.enums.Periodicity
import io.torravex.pos.model.impl.CashflowCompo

data class RealEstate (
    override val tag: String,
    override val reconBalance: Double,
    val fiscalValue: Double? = null,
    val isSelfOccupied: Boolean?= null,
    val imputedRentalValue: Double? = null,
    val rentalIncome: Double? = null,
    val maintenanceRate: Double? = null,
    val maintenancePeriodicity: Periodicity = Periodicity.YEARLY
): Valuable {
    override val productType = ProductType.ASSET

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos = mutableListOf<PositionCompo>()

        // maintenanceRate is a percentage of reconBalance, for example 1.5 on 400000 gives a
        // constant 6000 per maintenance period.
        if (maintenanceRate != null && maintenanceRate != 0.0)
            compos.add(CashflowCompo(
                pos,
                "maintenance",
                true,
                ValueProviders.constValue(maintenanceRate / 100 * reconBalance),
                -1,
                maintenancePeriodicity,
                tax = true))

        // rentalIncome is treated as a yearly total split into monthly amounts, for example 24000
        // gives 2000 per month.
        if (rentalIncome != null && rentalIncome != 0.0)
            compos.add(CashflowCompo(
                pos,
                "rentalIncome",
                true,
                ValueProviders.constValue(rentalIncome / 12),
                1,
                Periodicity.MONTHLY))

        return compos
    }
}
