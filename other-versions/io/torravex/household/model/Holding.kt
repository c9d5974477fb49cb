/*
 * Turns a holding into a portfolio position: createPosition builds the position first, then asks
 * the implementation for its components, each built against that position.
 */
package io.torravex.household.model

import io.torravex.household.model.enums.ProductType
import io.torravex.pos.model.Portfolio
import io.torravex.pos.model.Position
import io.torravex.pos.model.PositionCompo
import io.torravex.pos.model.impl.PositionImpl

interface Holding {
    val tag: String
    val productType: ProductType

    /**
     * Components are attached after construction because each component takes the position itself
     * as an argument.
     */
    fun createPosition(portfolio: Portfolio): Position =
        PositionImpl(portfolio, tag, productType).also { pos ->
            pos.compos = createCompos(portfolio, pos)
        }

    fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo>
}
