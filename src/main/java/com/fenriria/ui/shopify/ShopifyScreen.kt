/*
 * Wraps the Shopify composable as a navigation screen with a fixed key and makes it Parcelable.
 * The parcel holds only one int: writeToParcel writes it, and Creator reads and discards it before
 * building a fresh screen.
 */
package com.fenriria.ui.shopify

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.screen.ScreenKey

import com.fenriria.core.navigation.NavScreen

class ShopifyScreen : NavScreen {

    override val key: ScreenKey get() = "Shopify"

    @Composable
    override fun Content() {
        Shopify()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class Creator : Parcelable.Creator<ShopifyScreen> {
        override fun createFromParcel(parcel: Parcel): ShopifyScreen {
            // Reads the int written by writeToParcel so reads stay in step with writes; the value
            // itself is ignored.
            parcel.readInt()
            return ShopifyScreen()
        }

        override fun newArray(size: Int): Array<ShopifyScreen?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ShopifyScreen> = Creator()
    }
}
