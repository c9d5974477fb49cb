/*
 * Marks anything stamped with a single simulation date; the empty companion gives extensions a
 * place to attach.
 */
package io.torravex.engine

interface Aggregate {
    val date: SimDate

    companion object {}
}
