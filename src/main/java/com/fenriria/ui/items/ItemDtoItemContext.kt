package com.fenriria.ui.items

import android.os.Parcel
import android.os.Parcelable
import com.fenriria.database.models.ItemContext
import com.fenriria.offline.ItemDto

class ItemDtoItemContext(val item: ItemDto) : ItemContext() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel holds only the ItemDto fields, so Creator must read them back through
        // ItemDto.CREATOR in the same order.
        item.writeToParcel(dest, flags)
    }

    /**
     * This is a copy of item.getDataMap() without null values, with "lat" and "lng" added, and those two replace any
     * same-named keys from dataMap.
     */
    override val dataMap: Map<String, Any> get() = (item.getDataMap().filterValues { it != null } as Map<String, Any>).toMutableMap().apply {
        put("lat", item.lat)
        put("lng", item.lng)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ItemDtoItemContext> {
        override fun createFromParcel(parcel: Parcel): ItemDtoItemContext {
            return ItemDtoItemContext(ItemDto.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ItemDtoItemContext?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItemDtoItemContext> = Creator()
    }
}
