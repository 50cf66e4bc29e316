/*
 * Defines a home tab that opens the project screen for projectId in its own nested navigator and
 * can be written to and rebuilt from a Parcel. The index and title build the tab options, and the
 * parcel fields are index, title, projectId, then HomeSection.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition
import com.fenriria.ProjectScreen
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.home.HomeSection
import kotlinx.parcelize.parcelableCreator

data class ProjectTab(val index: Int, val title: String, val  projectId: String, val homeSection: HomeSection) : NavTab, Parcelable {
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

        // A new nested navigator rooted at this project's screen. The lambda captures it in
        // innerNavigator on each composition before fading between its screens.
        Navigator(ProjectScreen(projectId)) {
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
            // projectId must stay between title and HomeSection so that the second readString in
            // createFromParcel gets it.
            writeString(projectId)
            homeSection.writeToParcel(this, flags)
        }
    }

    class Creator : Parcelable.Creator<ProjectTab> {
        override fun createFromParcel(source: Parcel): ProjectTab {
            return ProjectTab(source.readInt(), source.readString()!!, source.readString()!!, parcelableCreator<HomeSection>().createFromParcel(source))
        }

        override fun newArray(size: Int): Array<out ProjectTab?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
