/*
 * Navigation destination that shows CategoriesView and can be saved with navigation state.
 */
package com.fenriria.ui.projects

import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
class CategoriesScreen() : NavScreen, Parcelable {
    /**
     * Because the key is constant, every instance shares it.
     */
    override val key: String
        get() = "Categories"

    @Composable
    override fun Content() {
        CategoriesView()
    }
}
