/*
 * A Room row holding string data keyed by path, with lastUpdated.
 */
package com.fenriria.app_database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class NoSQLData(
    @PrimaryKey val path: String,
    val data: String,
    val lastUpdated: Long
)
