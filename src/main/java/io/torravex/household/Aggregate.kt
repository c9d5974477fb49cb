package io.torravex.household

import io.torravex.util.SimDate

/**
 * An abstract representation of a product type containing monetary values
 */
interface Aggregate {

    /**
     * @return the date from which this instance is effective
     */
    val date: SimDate

    /**
     * Empty companion object, present so that extension functions can be attached to Aggregate
     * itself.
     */
    companion object

}
