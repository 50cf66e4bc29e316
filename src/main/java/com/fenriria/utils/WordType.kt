/*
 * Three styles that a word or identifier can be classified as.
 */
package com.fenriria.utils

enum class WordType {
    SingleWord,
    SnakeCase,
    CamelCase
}
