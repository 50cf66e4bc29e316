/*
 * Wraps TOCChildrenArgs as a navigation screen that renders TOC_Children and puts only its args
 * into a parcel.
 */
package com.fenriria.ui.projects

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

data class TOCChildrenScreen(val args: TOCChildrenArgs) : NavScreen {

    @Composable
    override fun Content() {
        TOC_Children(args)
    }

    /**
     * Null ids print as "null", so bookId b1 with no other ids gives toc-children-b1-null-null.
     */
    override val key: String get() = "toc-children-${args.bookId}-${args.contentId}-${args.childId}"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The screen writes nothing of its own, so createFromParcel can read the args directly
        // from the same position.
        return args.writeToParcel(dest, flags)
    }

    companion object CREATOR : Parcelable.Creator<TOCChildrenScreen> {
        override fun createFromParcel(parcel: Parcel): TOCChildrenScreen {
            val args = TOCChildrenArgs.createFromParcel(parcel)
            return TOCChildrenScreen(args)
        }

        override fun newArray(size: Int): Array<TOCChildrenScreen?> {
            return arrayOfNulls(size)
        }
    }
}
