package io.torravex.household

/**
 * A booking linking two holdings: the counter holding and the holding plus element that triggered
 * it.
 */
interface LifecycleBooking : Booking {

    /**
     * @return counter asset affected by the booking event
     */
    val counterHolding: Holding

    /**
     * @return holding triggering the booking event
     */
    val trigHolding: Holding

    /**
     * @return trigger element causing booking event
     */
    val trigElement: String

}
