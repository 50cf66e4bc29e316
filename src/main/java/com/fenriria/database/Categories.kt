/*
 * Category record read from Firebase; all-null defaults give a no-argument constructor, and
 * unknown stored properties are ignored.
 */
package com.fenriria.database

import com.google.firebase.database.IgnoreExtraProperties
import com.fenriria.database.models.TableCell

@IgnoreExtraProperties
data class Categories(
    val id: String? =null,
    val name: String? = null,
    val position: Int? = null,
    val projects: ArrayList<Projects?>? = null,
    val tableCell: TableCell?=null

)
