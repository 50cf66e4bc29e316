/*
 * Describes a parcelable variant record with optional conditions, icon, id, name, template and
 * table cell, plus a mutable default cell: white, 72 high, one-line layout, no icon, black size-16
 * label.
 */
package com.fenriria.database.models

import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.fenriria.offline.AccountConditions
import kotlinx.parcelize.Parcelize

/**
 * Firebase skips data keys with no matching property instead of failing. Parcelize generates the
 * Parcelable code from the constructor properties, so every property type must itself be
 * parcelable.
 */
@IgnoreExtraProperties
@Parcelize
data class VariantsModel(val conditions: AccountConditions? = null, val iconImageUrl: String? = null,
                         val id: String? = null, val name: String? = null,
                         val tableCell: TableCell? = null, val template: String? = null,
                         var defaulttablecell: TableCell = TableCell(
                             backgroundColor = "#FFFFFF",
                             backgroundImageUrl = "",
                             cellHeight = 72L,
                             layout = "OneLine",
                             showIcon = false,
                             mainLabel = Label(
                                 fontColor = "#000000",
                                 fontSize = 16,
                                 text = "__name__"
                             ),
                             iconUrl = ""
                         )) : Parcelable {

}
