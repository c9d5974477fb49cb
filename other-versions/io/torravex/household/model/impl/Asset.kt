/*
 * Models an asset whose position may get an interest component and an insurance-cost cashflow
 * component. Each is added only when its rate is neither null nor zero.
 */
package io.torravex.household.model.impl

import io.torravex.household.model.Valuable
import io.torravex.household.model.enums.ProductType
import io.torravex.household.model.enums.RevenueAllocation
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.ValueProviders
import io.torravex.pos.model.enums.Periodicity
import io.torravex.pos.model.impl.CashflowCompo
import io.torravex.pos.model.impl.InterestCompo

/**
 * With the default rates of 0.0, the asset gets no components, and a null rate is treated the same
 * way.
 */
data class Asset(override val tag: String,
                 override val reconBalance: Double,
                 val interestRate: Double? = 0.0,
                 val insuranceRate: Double? = 0.0,
                 val insurancePeriodicity: Periodicity? = Periodicity.YEARLY) : Valuable {
    override val productType = ProductType.ASSET

    override fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo> {
        val compos: MutableList<PositionCompo> = mutableListOf()

        // Interest is driven by the position's end-of-year balance through
        // ValueProviders.eoyBalance, at a constant rate, with the revenue allocated as PAYOUT.
        if (interestRate != null && interestRate != 0.0) {
            InterestCompo(
                pos,
                "interest",
                ValueProviders.eoyBalance(pos),
                ValueProviders.constValue(interestRate),
                RevenueAllocation.PAYOUT)
                    .also { compos.add(it) }
        }

        // The insurance cost is fixed when the component is created, as a percentage of
        // reconBalance; for example, a rate of 0.5 on 200000 gives 0.5 / 100 * 200000 = 1000 per
        // period, so later balance changes do not alter it. A null periodicity falls back to
        // YEARLY.
        if (insuranceRate != null && insuranceRate != 0.0) {
            CashflowCompo(
                pos,
                "insurance",
                true,
                ValueProviders.constValue(insuranceRate / 100 * reconBalance),
                -1,
                insurancePeriodicity ?: Periodicity.YEARLY,
                null,
                null,
                true)
                    .also { compos.add(it) }
        }
        // An asset with both rates null or zero returns an empty list, so its position carries
        // only the reconciliation entry from Valuable, if there is one.
        return compos
    }
}
