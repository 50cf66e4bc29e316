/*
 * Registers the stored content destination under a fixed navigation key and renders StoredContent
 * as its body.
 */
package com.fenriria.ui.storedBookmarkedContent

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
class StoredContentScreen: NavScreen {
    override val key: String
        get() = "StoredContent"

    @Composable
    override fun Content() {
        StoredContent()
    }

}
