/*
 * Room entity for a form definition with derived views. It lists the recognised action types and
 * groups fields for profile display. fromMap builds an instance from a generic map.
 */
package com.fenriria.app_database.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.fenriria.database.models.BookFormField
import com.fenriria.database.models.FormActionDetails
import com.fenriria.database.models.FormModelActionType

private const val USER_PROFILE_FORM_ID = "app-user-profile"

@Entity
data class FormEntity(
    @PrimaryKey
    val id: String = "",
    val action: String = "",
    val actionDetails: FormActionDetails = FormActionDetails(),
    val blurb: String = "",
    val createDate: Long = 0,
    val fields: List<BookFormField> = listOf(),
    val lastUpdated: Long = 0,
    val name: String = "",
    val submitButtonText: String = "",
    val successMessageHeader: String = "",
    val successMessage: String = "",
    val successMessageOffline: String = "",
    val actions: List<FormModelAction> = listOf()
) {
    val formActions: List<FormModelActionType>
        get() = buildList {
            actions.forEach {
                // Actions whose type string is unrecognised give null and are dropped here.
                it.actionType?.let { add(it) }
            }
        }

    val profileFieldsMap: Map<String, List<BookFormField>>
        get() {
            val actualFields = fields.toMutableList()
            // A non-required UID text field is prepended to a copy, so fields itself is unchanged.
            actualFields.add(0, BookFormField(id = "uid", name = "UID", required = false, type = "text"))

            return actualFields.groupBy {
                // groupBy keeps the original order within each group, so UID comes first in its
                // group.
                if (it.isPersonalField()) "User Details"
                else "Other Details"
            }
        }

    fun isUserProfileForm() = id == USER_PROFILE_FORM_ID

    companion object {
        @Ignore
        fun fromMap(formMap: Map<String, Any>): FormEntity {
            // The map is written back to JSON so Gson can bind nested values into the typed
            // properties.
            return Gson().fromJson(Gson().toJson(formMap), FormEntity::class.java)
        }

    }
}
