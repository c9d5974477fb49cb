/*
 * Supplies valuables with a fixed reconciliation balance that is forwarded to their position,
 * reusing HoldingBase for the tag, product type, tax code and owner.
 */
package io.torravex.household.impl

import io.torravex.enums.ProductType
import io.torravex.household.Person
import io.torravex.household.Valuable
import io.torravex.portfolio.Position
import io.torravex.util.SimDate

abstract class ValuableBase(override val tag: String, override val productType: ProductType,
                            override val taxCode: String? = null , override val owner: Person? = null,
                            override val reconBalance: Double = 0.0) :
    HoldingBase(tag,productType,taxCode,owner), Valuable {


    /**
     * A zero balance books nothing, so reconciling to exactly zero is never recorded here.
     */
    override fun bookReconciliation(position: Position, date: SimDate) {
        if (reconBalance != 0.0) {
            position.bookReconciliation(date,reconBalance)
        }
    }
}
