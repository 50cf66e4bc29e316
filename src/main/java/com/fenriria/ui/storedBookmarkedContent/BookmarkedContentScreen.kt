/*
 * Navigation screen that shows bookmarked content for an optional book id, and can be rebuilt from
 * that id alone. The id feeds the key, writeToParcel writes it as a nullable string, and Creator
 * reads it back the same way.
 */
package com.fenriria.ui.storedBookmarkedContent

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.screen.ScreenKey

import com.fenriria.core.navigation.NavScreen

data class BookmarkedContentScreen( val bookmarkedBookId : String? = null) : NavScreen {

    /**
     * A null id gives the key "bookmarkedContent-null", so every id-less instance shares that one
     * key.
     */
    override val key: ScreenKey get() = "bookmarkedContent-$bookmarkedBookId"

    @Composable
    override fun Content() {
        BookmarkedContent(bookmarkedBookId)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bookmarkedBookId)
    }

    class Creator : Parcelable.Creator<BookmarkedContentScreen> {
        override fun createFromParcel(parcel: Parcel): BookmarkedContentScreen =
            BookmarkedContentScreen(
                parcel.readString()
            )

        override fun newArray(size: Int): Array<BookmarkedContentScreen?> =
            arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookmarkedContentScreen> = Creator()
    }
}
