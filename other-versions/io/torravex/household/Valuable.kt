package io.torravex.household

import io.torravex.portfolio.Position
import io.torravex.util.SimDate

/**
 * A product type with a known balance at various dates e.g. bank account, investment account, pension account
 */
interface Valuable : Holding {

    /**
     * @return indicative balance pending lifecycle transactions
     */
    val reconBalance: Double

    /**
     * @param position the position to be reconciled
     * @param date the effective business date of project (may precede "today" date)
     */
    fun bookReconciliation(position: Position, date: SimDate)

}
