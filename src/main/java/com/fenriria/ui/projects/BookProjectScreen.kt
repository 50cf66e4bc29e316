/*
 * Navigation destination that renders BookProject for the given ContentScreenArgs; being
 * Parcelable lets it be saved with navigation state.
 */
package com.fenriria.ui.projects

import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class BookProjectScreen(val args: ContentScreenArgs) : NavScreen, Parcelable {
    /**
     * Screens share a key only if all four values match; a null value becomes the text "null" in
     * the key.
     */
    override val key: String
        get() = with(args) { "file-${projectId}-$childId-$fromItemLink-$searchTerm" }

    @Composable
    override fun Content() {
        BookProject(args)
    }
}
