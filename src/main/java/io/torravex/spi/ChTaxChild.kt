/*
 * Holds a child's age; lists of these are passed to the tax service methods.
 */
package io.torravex.spi

data class ChTaxChild(val age: Int)
