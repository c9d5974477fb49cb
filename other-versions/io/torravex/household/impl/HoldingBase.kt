/*
 * Shared base for holdings that keeps their identity fields, links them to a household set after
 * construction, and turns them into one position per portfolio. setHousehold must run before
 * household is first read, because the lazy value is fixed on the first successful read and later
 * calls then have no effect. Subclasses only supply the position's components.
 */
package io.torravex.household.impl

import io.torravex.enums.ProductType
import io.torravex.household.Holding
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position
import io.torravex.portfolio.PositionCompo
import io.torravex.portfolio.impl.PositionImpl

abstract class HoldingBase(
    override open val tag: String,
    override open val productType: ProductType,
    override open val taxCode: String? = null,
    override open val owner: Person? = null,
) : Holding {
    private var _household: Household? = null

    // resolved once on first access, after setHousehold has been called
    override val household: Household by lazy {
        // Reading before setHousehold throws. Kotlin's lazy does not cache the exception, so a
        // later read after setHousehold still succeeds.
        _household ?: throw IllegalStateException("household not set")
    }

    fun setHousehold(household: Household) {
        this._household = household
    }

    override fun createPositions(portfolio: Portfolio) = listOf(createPosition(portfolio))

    override fun createPosition(portfolio: Portfolio): Position {
        val pos = PositionImpl(
            portfolio = portfolio,
            holding = this,
            type = productType
        )
        //override compos
        pos.compos = createCompos(portfolio, pos)
        return pos
    }

    protected abstract fun createCompos(portfolio: Portfolio, pos: Position): List<PositionCompo>
}
