/*
 * Immutable person record that writes a trace line of its properties when it is created.
 */
package io.torravex.household.impl

import io.torravex.engine.SimDate
import io.torravex.enums.Gender
import io.torravex.enums.Religion
import io.torravex.household.Person
import io.torravex.logging.getProperties
import io.torravex.logging.traceLazy
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * @see Person.
 */
internal data class PersonImpl(
    override val tag : String,

    override val birthDate : SimDate,
    override val registeredGender : Gender,

    override val religiousAffiliation : Religion = Religion.OTHER,
    override val retirementDate : SimDate? = null,
    override val deathDate : SimDate? = null

) : Person {

    /**
     * Init blocks run after the constructor properties are assigned, so the trace shows the final
     * values.
     */
    init {
        generateTrace()
    }

    private fun generateTrace() {
        logger.traceLazy { logString("Create ") }
    }

    /**
     * Unlike the household trace, no property is excluded, and the tag labels the header.
     */
    private fun logString(prefix: String) : String =
        "$prefix${this::class.simpleName}($tag):\n  [${this.getProperties().entries.joinToString { "${it.key}=${it.value}"}}]"

    companion object {

        private val logger : Logger = LoggerFactory.getLogger(this::class.java)
    }
}
