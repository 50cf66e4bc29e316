/*
 * Holds one named, typed field with a position and an optional untyped default value, and moves it
 * between Android components through a Parcel. writeToParcel and Creator.createFromParcel must
 * handle the five values in the same order: three strings, an int, then the default.
 */
package com.fenriria.database.models

import android.os.Parcel
import android.os.Parcelable

public data class OrderableFieldObj(
    val id: String = "",
    val name: String = "",
    val type: String = "",
    val position: Int = 0,
    var defaultValue: Any? = null
) : Parcelable {

    class Creator : Parcelable.Creator<OrderableFieldObj> {
        override fun createFromParcel(parcel: Parcel): OrderableFieldObj {
            return OrderableFieldObj(
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                type = parcel.readString()!!,
                position = parcel.readInt(),
                defaultValue = parcel.readValue(OrderableFieldObj::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<OrderableFieldObj?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderableFieldObj> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeInt(position)
        // writeValue tags the value with its kind so readValue can rebuild it, and it throws for a
        // kind Parcel cannot marshal.
        parcel.writeValue(defaultValue)
    }
}
