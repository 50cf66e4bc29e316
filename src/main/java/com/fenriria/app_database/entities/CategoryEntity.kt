/*
 * Room table "categories" keyed by category name; downloadable defaults to true.
 */
package com.fenriria.app_database.entities

import androidx.room.Entity

@Entity(
    tableName = "categories",
    primaryKeys = ["category"]
)
data class CategoryEntity(
    val category: String = "",
    val downloadable: Boolean = true
)
