package io.torravex.reporting.utils

import io.torravex.holding.Holding

import java.util.Locale

// Numeric tags get the holding's class name appended, e.g. "12[cashAccount]"
fun Holding.extnTag(): String {

    return when {
        // Tags that do not parse as a number are returned unchanged.
        this.tag.toDoubleOrNull() == null -> this.tag
        else -> "${this.tag}[${this::class.simpleName?.replaceFirstChar { it.lowercase(Locale.getDefault()) }}]"
    }
}
