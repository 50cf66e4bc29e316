/*
 * Holds a set of user interaction settings (feature toggles, button and tab labels, optional form
 * ids and an ordered list of contact form fields) and carries them across Android Parcels.
 * writeToParcel and the private Parcel constructor work as a pair. They must write and read the
 * same nineteen values in the same order, so adding, removing or reordering a property means
 * changing both. The nested Creator, exposed as CREATOR, is what Android calls to rebuild an
 * instance from a Parcel.
 */
package com.fenriria.database.models

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class UserInteractionsObj(
    val allowUserRecordSuggestion: Boolean = false,
    val showContentReportButton: Boolean = false,
    val contactButtonLabel: String = "Request Service",
    val contactEnabled: Boolean = false,
    val contactFormDoneButtonLabel: String = "",
    val contactFormFields: ArrayList<OrderableFieldObj> = arrayListOf(),
    val contactFormHeaderLabel: String = "",
    val contactFormSuccessText: String = "",
    val bookmarkEnabled: Boolean = true,
    val contentReportingFormId: String? = null,
    val contentReportingEnabled: Boolean = false,
    val userCreationEnabled: Boolean = false,
    val userCreationFormId: String? = null,
    val mapFilteringEnabled: Boolean = true,
    val commentsEnabled: Boolean = false,
    val commentsFormId: String? = null,
    val buttonBarCommentsTabLabel: String = "Comments",
    val buttonBarDetailsTabLabel: String = "Details",
    val commentsNewRecordButtonLabel: String = "Add Comment"
) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them. Any nonzero int becomes true.
     * The non-null labels use !! because they were written from non-null properties, while the
     * three form ids stay nullable.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        arrayListOf<OrderableFieldObj>().also { list -> repeat(parcel.readInt()) { list.add(OrderableFieldObj.CREATOR.createFromParcel(parcel)) } },
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are stored as 1 or 0 with writeInt, matching the != 0 checks in the Parcel
        // constructor.
        parcel.writeInt(if (allowUserRecordSuggestion) 1 else 0)
        parcel.writeInt(if (showContentReportButton) 1 else 0)
        parcel.writeString(contactButtonLabel)
        parcel.writeInt(if (contactEnabled) 1 else 0)
        parcel.writeString(contactFormDoneButtonLabel)
        // The count goes before the elements so the constructor knows how many to read back. With
        // 3 fields, one int is followed by 3 inline element records.
        parcel.writeInt(contactFormFields.size)
        contactFormFields.forEach { field -> field.writeToParcel(parcel, flags) }
        parcel.writeString(contactFormHeaderLabel)
        parcel.writeString(contactFormSuccessText)
        parcel.writeInt(if (bookmarkEnabled) 1 else 0)
        // writeString accepts null, so a missing form id round-trips as null.
        parcel.writeString(contentReportingFormId)
        parcel.writeInt(if (contentReportingEnabled) 1 else 0)
        parcel.writeInt(if (userCreationEnabled) 1 else 0)
        parcel.writeString(userCreationFormId)
        parcel.writeInt(if (mapFilteringEnabled) 1 else 0)
        parcel.writeInt(if (commentsEnabled) 1 else 0)
        parcel.writeString(commentsFormId)
        parcel.writeString(buttonBarCommentsTabLabel)
        parcel.writeString(buttonBarDetailsTabLabel)
        parcel.writeString(commentsNewRecordButtonLabel)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<UserInteractionsObj> {
        override fun createFromParcel(parcel: Parcel): UserInteractionsObj = UserInteractionsObj(parcel)
        override fun newArray(size: Int): Array<UserInteractionsObj?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInteractionsObj> = Creator()
    }
}
