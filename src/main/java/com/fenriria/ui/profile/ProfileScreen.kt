/*
 * Defines the profile navigation screen, whose sole state is whether it came from the bottom tab;
 * Content passes that flag to Profile and the Parcelable members round-trip it as one int.
 */
package com.fenriria.ui.profile

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

data class ProfileScreen(
    val fromBottomTab: Boolean = false,
) : NavScreen {
    /**
     * Embeds the flag, giving distinct keys "Profile-true" and "Profile-false" for the two
     * variants.
     */
    override val key: String
        get() = "Profile-$fromBottomTab"

    @Composable
    override fun Content() {
        Profile(fromBottomTab)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeInt(if (fromBottomTab) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProfileScreen> =
            object : Parcelable.Creator<ProfileScreen> {
                override fun createFromParcel(parcel: Parcel): ProfileScreen = ProfileScreen(parcel.readInt() != 0)

                override fun newArray(size: Int): Array<ProfileScreen?> = arrayOfNulls(size)
            }
    }
}
