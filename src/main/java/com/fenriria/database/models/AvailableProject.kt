/*
 * Pairs a project id with its position. Two instances are equal only when both fields match, and
 * the hash combines them; for example, position 2 gives 62 plus the id's hash.
 */
package com.fenriria.database.models

data class AvailableProject(
    val position: Int = 0,
    val projectId: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvailableProject) return false

        if (position != other.position) return false
        if (projectId != other.projectId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = position
        result = 31 * result + projectId.hashCode()
        return result
    }
}
