package com.fenriria.services

/**
 * Pairs an id with raw JSON text; id defaults to empty.
 */
data class CommentEntity (
    var id: String = "",
    var json: String
)
