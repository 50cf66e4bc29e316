/*
 * Serves as the navigation destination for the item details page, keyed by id, type and stop flag.
 * It is written to a Parcel, rebuilt by Creator, and renders ItemsDetailsPage.
 */
package com.fenriria.ui.items

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

data class ItemsDetailsScreen(
    val id: String,
    val type: String,
    val isStop: Boolean = false,
) : NavScreen {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeInt(if (isStop) 1 else 0)
    }

    override fun describeContents(): Int = 0

    @Composable
    override fun Content() {
        ItemsDetailsPage(id, type, isStop)
    }

    class Creator : Parcelable.Creator<ItemsDetailsScreen> {
        /**
         * Fields are read back in the order writeToParcel wrote them, and the Int is turned back
         * into isStop.
         */
        override fun createFromParcel(parcel: Parcel) =
            ItemsDetailsScreen(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )

        override fun newArray(size: Int) = arrayOfNulls<ItemsDetailsScreen>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItemsDetailsScreen> = Creator()
    }

    /**
     * For id a1, type bus and isStop false, this gives ItemsDetailsPage-a1-bus-false.
     */
    override val key: String get() = "ItemsDetailsPage-$id-$type-$isStop"

}
