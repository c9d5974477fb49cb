/*
 * Marker type for household members, with no members of its own.
 */
package io.torravex.household.model

interface Person
