/*
 * Defines a home tab that shows the map page inside its own nested navigator and can be written to
 * and rebuilt from a Parcel. Content composes that navigator and stores it in innerNavigator,
 * while writeToParcel and Creator must use the same field order.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.home.HomeSection
import kotlinx.parcelize.parcelableCreator
import com.fenriria.ui.map.MapPageScreen

data class MapTab(val index: Int, val title: String, val homeSection: HomeSection) : NavTab, Parcelable {
    /**
     * Null until Content runs. It is neither parceled nor part of equals, so a restored tab starts
     * without it.
     */
    override var innerNavigator: Navigator? = null

    override val options: TabOptions
        @Composable
        get() {
            // toUShort keeps the low 16 bits, so an index of -1 becomes 65535.
            return TabOptions(
                index = index.toUShort(),
                title = title,
            )
        }


    @Composable
    override fun Content() {

        Navigator(MapPageScreen()) {
            innerNavigator = it
            FadeTransition(it)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(index)
            writeString(title)
            homeSection.writeToParcel(this, flags)
        }
    }

    class Creator : Parcelable.Creator<MapTab> {
        override fun createFromParcel(source: Parcel): MapTab {
            // Reads index, title, then HomeSection, matching writeToParcel. A null title throws
            // here.
            return MapTab(source.readInt(), source.readString()!!, parcelableCreator<HomeSection>().createFromParcel(source))
        }

        override fun newArray(size: Int): Array<out MapTab?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
