/*
 * Marks a kind of Booking that adds no members of its own.
 */
package io.torravex.household

interface ReconciliationBooking : Booking
