package io.torravex.household

import io.torravex.util.SimDate

/**
 * A product imparting certain rights and obligations e.g. insurance policy, mortgage, home etc
 */
interface Contract : Holding {

    /**
     * @return the start date of the contract
     */
    val startDate: SimDate?

    /**
     * @return the end date of the contract
     */
    val endDate: SimDate?

}
