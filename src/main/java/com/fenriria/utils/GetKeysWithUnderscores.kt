/*
 * Finds __key__ placeholders and returns each key together with its snake_case or camelCase
 * counterpart, as chosen by getWordType.
 */
package com.fenriria.utils

import java.util.Locale

fun getKeysWithUnderscores(value: String): List<String> {
    // Quoted text or &nbsp; between double underscores is consumed with an empty group, so its
    // underscores cannot pair with a neighbouring marker.
    return (Regex("__(?:(?:\"[^\"]*\"|&nbsp;)|([^\"_]+(?:_[^\"_]+)*))__")
        .findAll(value))
        .map { it.groupValues[1] }
        .toList().flatMap {
            expandKeysIfPossible(it)
        }
}

fun expandKeysIfPossible(key: String): List<String> {
    return(when (getWordType(key)) {
        WordType.SingleWord -> listOf(key)
        WordType.SnakeCase -> listOf(key, convertSnakeCaseToCamelCase(key))
        WordType.CamelCase -> listOf(key, convertCamelCaseToSnakeCase(key))
    })
}

fun convertSnakeCaseToCamelCase(value: String): String {
    val parts = value.split("_")
    // Each segment's first letter is capitalised, then the result's first letter is lowered:
    // "first_name" becomes "FirstName", then "firstName".
    return parts.joinToString("") {
        it.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
        }
    }.replaceFirstChar { it.lowercase(Locale.ROOT) }
}

fun convertCamelCaseToSnakeCase(value: String): String {
    // The lookahead splits before each capital without consuming it, so "firstName" becomes
    // "first" and "Name", joined as "first_name".
    return Regex("(?=[A-Z])")
        .split(value)
        .joinToString("_") { it.lowercase(Locale.ROOT) }
}

fun getWordType(value: String): WordType {
    // Any underscore means snake case. "URL" has no lower-then-upper pair, so it stays a single
    // word.
    return if (value.contains("_")) {
        WordType.SnakeCase
    } else if (Regex("[a-z][A-Z]").containsMatchIn(value)) {
        WordType.CamelCase
    } else {
        WordType.SingleWord
    }
}
