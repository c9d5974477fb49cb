/*
 * Sink that takes projection periods one at a time through accept.
 */
package io.torravex.engine

interface ProjectionConsumer {
    fun accept(item: ProjectionPeriod)
}
