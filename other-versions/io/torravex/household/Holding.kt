package io.torravex.household

import io.torravex.enums.ProductType
import io.torravex.portfolio.Portfolio
import io.torravex.portfolio.Position

/**
 * An abstract representation of a product type containing monetary values
 */
interface Holding {

    /**
     * @return the household to which this holding belongs
     */
    val household: Household

    /**
     * @return an encoded string identification of this holding
     */
    val tag: String

    /**
     * @return the product type to which this holding belongs
     */
    val productType: ProductType

    /**
     * @return the fiscal code assigned by Revenue authority
     */
    val taxCode: String?

    /**
     * @return the person to which this holding is assigned
     */
    val owner: Person?

    /**
     * @return a list of asset holding positions resulting from the supplied portfolio
     */
    fun createPositions(portfolio: Portfolio): List<Position>

    /**
     * Singular counterpart of createPositions for a holding that yields exactly one position from
     * the portfolio. The isAuxiliary check relies on equality with the household's externalCash
     * and internalCash holdings, so overriding equals changes which holdings count as auxiliary.
     */
    fun createPosition(portfolio: Portfolio): Position

    /**
     * @return `true` if this instance is auxiliary
     */
    val isAuxiliary: Boolean get() = this.isExternalCash || this.isInternalCash

    /**
     * @return `true` if this instance is external
     */
    val isExternalCash: Boolean get() = this == this.household.externalCash

    /**
     * @return `true` if this instance is internal
     */
    val isInternalCash: Boolean get() = this == this.household.internalCash

}
