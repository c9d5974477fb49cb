/*
 * Represents a property asset: tag, owner, tax code and reconciled balance go to ValuableBase
 * under product type ASSET. It builds compos from two optional inputs. A maintenance rate yields
 * an outgoing cashflow each maintenance period, and a rental income provider yields a monthly
 * incoming cashflow. Either, both or neither may be present, giving a list of zero to two compos.
 */
package io.torravex.holding.impl.core

import io.torravex.compo.FinancialCompo
import io.torravex.compo.ValueProvider
import io.torravex.compo.ValueProviders
import io.torravex.compo.impl.CashflowCompo
import io.torravex.compo.impl.FlowDirection
import io.torravex.enums.FundsUtilisation
import io.torravex.enums.Periodicity
import io.torravex.enums.ProductType
import io.torravex.holding.base.ValuableBase
import io.torravex.household.Person

data class RealEstate(
    override val tag: String,
    override val owner: Person? = null,
    override val taxCode: String? = null,
    override val reconBalance: Double,
    val fiscalValue: Double? = null,
    val isSelfOccupied: Boolean? = null,
    val imputedRentalValue: Double? = null,
    val rentalIncome: ValueProvider<Double>? = null,
    val maintenanceRate: Double? = null,
    val maintenancePeriodicity: Periodicity = DEFAULT_PERIODICITY,
)
    : ValuableBase(
    tag = tag,
    owner = owner,
    productType = ProductType.ASSET,
    reconBalance = reconBalance,
    taxCode = taxCode) {

    init {
        generateTrace()
    }

    companion object {
        val DEFAULT_PERIODICITY = Periodicity.YEARLY
    }

    override fun createCompos() = mutableListOf<FinancialCompo>().apply {
        // A null or 0.0 rate skips maintenance entirely. Otherwise the amount comes from
        // averageBalanceFeeValue with the same rate and periodicity, and proRata is false.
        if (maintenanceRate != null && maintenanceRate != 0.0)
            add(CashflowCompo(
                holding = this@RealEstate,
                tag = "maintenance",
                fundsUtilisation = FundsUtilisation.DISBURSE,
                amount = ValueProviders.averageBalanceFeeValue(maintenanceRate, maintenancePeriodicity),
                periodicity = maintenancePeriodicity,
                direction = FlowDirection.OUTGOING,
                proRata = false
            ))

        // The provider is scaled through partialValue with 100.0/12.0, which is about 8.333. The
        // resulting flow is fixed to monthly periodicity whatever maintenancePeriodicity is.
        if (rentalIncome != null) {
            add(CashflowCompo(
                holding = this@RealEstate,
                tag = "rentalIncome",
                fundsUtilisation = FundsUtilisation.DISBURSE,
                amount = ValueProviders.partialValue(rentalIncome, (100.0/12.0)),
                periodicity = Periodicity.MONTHLY,
                direction = FlowDirection.INCOMING))
        }

    }
}
