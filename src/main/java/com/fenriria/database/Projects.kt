package com.fenriria.database

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class Projects(
    val position: Int? = null,
    val projectId: String? = null
) {
    /**
     * Equality ignores position, so entries with the same projectId are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Projects) {
            return other.projectId == this.projectId
        }

        return false
    }

    // Equality depends on projectId only, so the hash must as well
    override fun hashCode(): Int {
        return projectId?.hashCode() ?: 0
    }
}
