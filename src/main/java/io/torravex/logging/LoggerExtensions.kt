/*
 * Extends SLF4J loggers with level-checked logging that builds the message only when the level is
 * enabled. It also provides a reflection helper that dumps an object's properties into a map
 * sorted by name.
 */
package io.torravex.logging

import io.torravex.holding.Holding
import io.torravex.household.Household
import io.torravex.household.Person
import java.util.TreeMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible
import org.slf4j.Logger

/**
 * Because the function is inline, the lambda adds no allocation, and it is never run when trace is
 * disabled.
 */
inline fun Logger.traceLazy(message: () -> String) {
    if (isTraceEnabled) {
        trace(message())
    }
}

inline fun Logger.debugLazy(message: () -> String) {
    if (isDebugEnabled) {
        debug(message())
    }
}

inline fun Logger.infoLazy(message: () -> String) {
    if (isInfoEnabled) {
        info(message())
    }
}

inline fun Logger.warnLazy(message: () -> String) {
    if (isWarnEnabled) {
        warn(message())
    }
}

inline fun Logger.errorLazy(message: () -> String) {
    if (isErrorEnabled) {
        error(message())
    }
}

/**
 * Reads properties declared on the runtime class and on its direct supertypes only, not on further
 * ancestors, and skips names listed in excludePropertyList.
 */
fun Any.getProperties(excludePropertyList: List<String> = emptyList()): TreeMap<String, Any?> {
    val map = TreeMap<String, Any?>()
    val memberProps = this::class.declaredMemberProperties.let { m ->
        val classList = (this::class.supertypes.map { x ->
            (x.classifier as? KClass<*>)?.declaredMemberProperties ?: listOf()
        })
        val superProps = classList.fold(listOf<KProperty1<out Any, *>>()) { acc, props -> acc + props }
        return@let m + superProps
    }

    for (mem in memberProps) {
        if (!excludePropertyList.contains(mem.name)) {
            try {
                mem.isAccessible = true
                val value = mem.call(this)
                // Holdings and persons become their tag, and households become "zip/partner1
                // birthDate", instead of their full contents.
                map[mem.name] = when (value) {
                    is Holding -> value.tag
                    is Person -> value.tag
                    is Household -> "${value.zip}/${value.partner1.birthDate}"
                    else -> value
                }
            } catch (_: Exception) {
                // Any property that cannot be read is recorded as "(?)", and the loop carries on.
                map[mem.name] = "(?)"
            }

        }
    }
    return map
}
