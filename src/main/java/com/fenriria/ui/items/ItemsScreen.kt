/*
 * Defines a navigation destination that renders the items page for an optional home section and
 * writes its own Parcel form.
 */
package com.fenriria.ui.items

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import com.fenriria.ui.home.HomeSection
import kotlinx.parcelize.parcelableCreator

data class ItemsScreen(val homeSection: HomeSection?): NavScreen, Parcelable {
    @Composable
    override fun Content() {
        ItemsPage(section = homeSection)
    }

    override val key: String
        get() = "ItemsPage-${homeSection?.type}"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The int flag (0 for absent, 1 for present) tells the reader whether section data
        // follows.
        if(homeSection == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            homeSection.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<ItemsScreen> {

        override fun createFromParcel(parcel: Parcel) : ItemsScreen {
            // Reads in the same order writeToParcel wrote, first the flag and then the section
            // through its parcelize creator.
            return ItemsScreen(if(parcel.readInt() == 0) null else parcelableCreator<HomeSection>().createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ItemsScreen?> {
            return arrayOfNulls(size)
        }
    }
}
