package io.torravex.pos.model

/**
 * Single-method interface yielding a value of type T for a given month, so a lambda can implement
 * it.
 */
fun interface ValueProvider<T> {
    fun getValue(date: SimDate): T
}
