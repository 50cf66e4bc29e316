/*
 * Defines the navigation destination that shows the profile editor: Content draws EditProfile, and
 * key names the destination. The screen holds no state, so the Parcelable methods only write one
 * int and read it back.
 */
package com.fenriria.ui.profile

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

class EditProfileScreen : NavScreen {
    @Composable
    override fun Content() {
        EditProfile()
    }

    override val key: String
        get() = "EditProfile"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This int must stay paired with the readInt in createFromParcel, so that reading the
        // parcel stays aligned.
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<EditProfileScreen> {
        override fun createFromParcel(parcel: Parcel): EditProfileScreen {
            parcel.readInt()
            return EditProfileScreen()
        }

        override fun newArray(size: Int): Array<EditProfileScreen?> {
            return arrayOfNulls(size)
        }
    }
}
