/*
 * Adds an optional reference holding and an optional refCompo text to a booking.
 */
package io.torravex.household

interface BookingWithReference {
    val refHolding: Holding?
    val refCompo: String?
}
