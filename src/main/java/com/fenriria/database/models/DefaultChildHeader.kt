/*
 * Holds header display settings and lets them pass through an Android Parcel. writeToParcel writes
 * the three loosely typed background values with writeValue and each flag as an int, 1 or 0.
 * CREATOR.createFromParcel reads them back in that same order, so any change to one side must be
 * made on the other.
 */
package com.fenriria.database.models

import android.os.Parcel
import android.os.Parcelable

data class DefaultChildHeader(
    val backgroundImageH: Any? = null,
    val backgroundImageUrl: Any? = null,
    val backgroundImageW: Any? = null,
    val showHeader: Boolean = false,
    val showTitle: Boolean = false,

):Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(backgroundImageH)
        dest.writeValue(backgroundImageUrl)
        dest.writeValue(backgroundImageW)
        dest.writeInt(if (showHeader) 1 else 0)
        dest.writeInt(if (showTitle) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<DefaultChildHeader> {
        override fun createFromParcel(parcel: Parcel): DefaultChildHeader {
            // The reads follow the write order: H, Url, W, showHeader, then showTitle. Any nonzero
            // int is read back as true.
            return DefaultChildHeader(
                parcel.readValue(DefaultChildHeader::class.java.classLoader),
                parcel.readValue(DefaultChildHeader::class.java.classLoader),
                parcel.readValue(DefaultChildHeader::class.java.classLoader),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DefaultChildHeader?> {
            return arrayOfNulls(size)
        }
    }
}
