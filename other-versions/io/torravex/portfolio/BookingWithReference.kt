/*
 * Adds an optional reference position and an optional PositionCompo to a booking.
 */
package io.torravex.portfolio

interface BookingWithReference {
    val refPosition: Position?
    val refCompo: PositionCompo?
}
