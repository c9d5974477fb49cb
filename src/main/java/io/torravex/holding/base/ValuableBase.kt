/*
 * Adds a fixed reconciliation balance to HoldingBase and tracks when the holding is first held and
 * later emptied, judged only at month ends from the balance left by the bookings.
 */
package io.torravex.holding.base

import io.torravex.engine.SimDate
import io.torravex.enums.ProductType
import io.torravex.holding.Valuable
import io.torravex.household.Person

abstract class ValuableBase(tag: String,
                            owner: Person? = null,
                            productType: ProductType,
                            taxCode: String? = null,
                            override val reconBalance: Double = 0.0)
    : HoldingBase(tag, owner, productType, taxCode), Valuable {

    private var _acquisitionDate: SimDate? = null
    private var _dispositionDate: SimDate? = null

    override val acquisitionDate: SimDate?
        get() = _acquisitionDate

    override val dispositionDate: SimDate?
        get() = _dispositionDate

    /**
     * A zero reconBalance books no reconciliation, so no reconciliation date is set for this
     * holding.
     */
    override fun handleReconciliation(date: SimDate) {
        if ( reconBalance != 0.0 )
            bookReconciliation(date, reconBalance)
    }

    /**
     * E.g. month-end balances 0, 100, 0, 50 give acquisition at the second month end and
     * disposition at the third, and the fourth clears disposition while acquisition stays.
     */
    override fun handleEndOfMonth(date: SimDate) {
        super.handleEndOfMonth(date)
        if ( _acquisitionDate == null && _balance != 0.0)
            _acquisitionDate = date
        if ( _dispositionDate == null && _acquisitionDate != null && _balance == 0.0)
            _dispositionDate = date
        if ( _dispositionDate != null && _balance != 0.0 )
            _dispositionDate = null
    }
}
