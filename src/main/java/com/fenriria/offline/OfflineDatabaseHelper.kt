/*
 * Shares one Jackson ObjectMapper and adds string helpers that treat tag-only HTML as empty.
 */
package com.fenriria.offline

import com.fasterxml.jackson.databind.ObjectMapper

val objectMapper = ObjectMapper()

/**
 * True for null, "", or text such as "<p> </p>" that is blank once tags are removed.
 */
fun String?.isNullOrEmptyOrHtmlEmpty(): Boolean {
    return this == null || (this.isEmpty() || this.stripHtml()
        .isBlank())
}

fun String.stripHtml(): String {

    return this.replace("<[^>]*>".toRegex(), "")
}
