/*
 * Wraps TermsOfService as a navigation screen with the fixed key "TermsOfService". The parcel
 * holds only one marker int, so each restored screen is a fresh instance with no state.
 */
package com.fenriria.ui.profile

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

class TermsOfServiceScreen : NavScreen {
    @Composable
    override fun Content() {
        TermsOfService()
    }

    override val key: String
        get() = "TermsOfService"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This write must stay paired with the readInt in createFromParcel.
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<TermsOfServiceScreen> {
        override fun createFromParcel(parcel: Parcel): TermsOfServiceScreen {
            parcel.readInt()
            return TermsOfServiceScreen()
        }

        override fun newArray(size: Int) = arrayOfNulls<TermsOfServiceScreen>(size)
    }
}
