/*
 * Parcels a flag and an optional AccountConditions. The flag is written as an int, then a 0/1
 * marker for whether conditions is present, followed by the conditions' own records only when it
 * is. createFromParcel reads the same sequence back.
 */
package com.fenriria.offline

import android.os.Parcel
import android.os.Parcelable

data class AccountOptions(
    val useConditions: Boolean = false,
    val conditions: AccountConditions? = null,
) : Parcelable
{
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(if (useConditions) 1 else 0)
        // The marker lets the reader detect a null conditions without trying to read records that
        // were never written.
        if (conditions == null) {
            writeInt(0)
        } else {
            writeInt(1)
            conditions.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<AccountOptions> {
        override fun createFromParcel(parcel: Parcel) : AccountOptions {
            val useConditions = parcel.readInt() != 0
            val conditions = if (parcel.readInt() == 0) null else AccountConditions.createFromParcel(parcel)

            return AccountOptions(
                useConditions,
                conditions,
            )
        }

        override fun newArray(size: Int): Array<AccountOptions?> = arrayOfNulls(size)
    }
}
