/*
 * Holds a conjunction string and a list of ACCompareFields, and writes both to a Parcel by hand.
 * The order is the string, then the list size, then each field's own record. CREATOR reads them
 * back in that same order.
 */
package com.fenriria.offline

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class AccountConditions(
    val conjunction: String = "",
    val fields: ArrayList<ACCompareFields> = arrayListOf()
) : Parcelable {

    /**
     * Maps "all" and "any" to ACConjunction; any other text falls back to All.
     */
    fun getConjunctionEnum() : ACConjunction {
        return when (conjunction) {
            "all" -> ACConjunction.All
            "any" -> ACConjunction.Any
            else -> ACConjunction.All
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(conjunction)
        // createFromParcel uses this count to know how many field records to read, so it must come
        // before them.
        writeInt(fields.size)
        fields.forEach {
            it.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<AccountConditions> {
        override fun createFromParcel(parcel: Parcel): AccountConditions =
            AccountConditions(parcel.readString() ?: "", ArrayList<ACCompareFields>().apply { repeat(parcel.readInt()) { add(parcelableCreator<ACCompareFields>().createFromParcel(parcel)) } })

        override fun newArray(size: Int): Array<AccountConditions?> =
            arrayOfNulls(size)
    }
}
