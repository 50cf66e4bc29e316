/*
 * A stateless navigation destination keyed "start" that shows LandingScreen and can be parcelled;
 * its parcel holds one int, and the creator reads it back and builds a fresh instance.
 */
package com.fenriria.ui

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen

class StartRoute() : NavScreen {
    override val key = "start"

    @Composable
    override fun Content() {
        LandingScreen()
    }

    override fun describeContents(): Int  = 0
    override fun writeToParcel(dest: Parcel,  flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<StartRoute> {
        override fun createFromParcel(parcel: Parcel): StartRoute {
            // The int is read only to keep reads matched to writeToParcel; its value is dropped.
            parcel.readInt()
            return StartRoute()
        }

        override fun newArray(size: Int): Array<StartRoute?> = arrayOfNulls(size)
    }
}
