/*
 * Defines a home tab that shows the search screen, given this tab's HomeSection, in its own nested
 * navigator, and can be written to and rebuilt from a Parcel. The parcel data is index, title,
 * then HomeSection's own fields, and Creator reads them back in that order.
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
import com.fenriria.ui.search.SearchScreen

data class SearchTab(val index: Int, val title: String, val homeSection: HomeSection) : NavTab, Parcelable {
    /**
     * Assigned from Content's navigator lambda. It is not written to the parcel, so after a
     * restore it stays null until the tab composes again.
     */
    override var innerNavigator: Navigator? = null

    override val options: TabOptions
        @Composable
        get() {
            return TabOptions(
                index = index.toUShort(),
                title = title,
            )
        }


    @Composable
    override fun Content() {

        Navigator(SearchScreen(homeSection)) {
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

    class Creator : Parcelable.Creator<SearchTab> {
        override fun createFromParcel(source: Parcel): SearchTab {
            // The title read is forced non-null, so a parcel holding a null string throws instead
            // of building a tab.
            return SearchTab(source.readInt(), source.readString()!!, parcelableCreator<HomeSection>().createFromParcel(source))
        }

        override fun newArray(size: Int): Array<out SearchTab?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
