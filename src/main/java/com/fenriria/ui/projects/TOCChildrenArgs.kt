/*
 * Bundles three nullable ids and makes them Parcelable by hand, writing them to the parcel in a
 * fixed order.
 */
package com.fenriria.ui.projects

import android.os.Parcel
import android.os.Parcelable

data class TOCChildrenArgs(
    val bookId: String?,
    val contentId: String?,
    val childId: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bookId)
        dest.writeString(contentId)
        dest.writeString(childId)
    }

    companion object CREATOR : Parcelable.Creator<TOCChildrenArgs> {
        /**
         * Reads the strings in the same order writeToParcel writes them; changing either order
         * would swap the ids.
         */
        override fun createFromParcel(parcel: Parcel): TOCChildrenArgs {
            return TOCChildrenArgs(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TOCChildrenArgs?> {
            return arrayOfNulls(size)
        }
    }
}
