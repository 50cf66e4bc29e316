/*
 * A parcelable navigation destination for one form that hands formId and its optional map and
 * context settings to BookFormPage; only formId is required.
 */
package com.fenriria.ui.bookForm

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import com.fenriria.database.models.ItemContext
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.LasMapType
import kotlinx.parcelize.Parcelize

@Parcelize
data class FormScreen(
    val formId:String,
    val showMapInForm: Boolean = false,
    val formMapZoomLevel: Double? = null,
    val formItemContext: ItemContext? = null,
    val formCoordinates: AppLatLng? = null,
    val selectedMapType : LasMapType = LasMapType.defaultMapType
):NavScreen{
    /**
     * For example, formId "a1" gives the key "form-a1", so screens for different forms get
     * distinct keys.
     */
    override val key: String
        get() = "form-$formId"

    @Composable
    override fun Content() {
        BookFormPage(formId, showMapInForm, formMapZoomLevel, formItemContext, formCoordinates, selectedMapType)
    }
}
