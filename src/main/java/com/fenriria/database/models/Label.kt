/*
 * Holds a styled text label read from Firebase Realtime Database, where unknown keys are ignored,
 * and passed between Android components as a Parcelable. Every constructor parameter has a
 * default, so Firebase can build it with no arguments. writeToParcel and Creator must keep the
 * same field order. getLabelString fills __key__ placeholders from a data map.
 */
package com.fenriria.database.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import com.fenriria.utils.getKeysWithUnderscores

@IgnoreExtraProperties
data class Label(
    val fontColor: String? = null,
    val fontSize: Any = 14,
    val text: String? = null,
    val textAlign: String = "left",
    val italic: Boolean = false,
    val bold: Boolean = false,
    val underline: Boolean = false,
):Parcelable {

    enum class LabelAlignment{Left,Center,Right}
    /**
     * Matches textAlign ignoring case, so "CENTER" gives Center; any other value, such as
     * "justify", falls back to Left.
     */
    val labelAlignment:LabelAlignment get() {
        return when(textAlign.lowercase()){
            "center" -> LabelAlignment.Center
            "left" -> LabelAlignment.Left
            "right" -> LabelAlignment.Right
            else -> LabelAlignment.Left
        }
    }

    companion object {

        const val DEFAULT_FONT_SIZE = 14.0

        @JvmField
        val CREATOR: Parcelable.Creator<Label> = Creator()
    }

    class Creator : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel): Label {
            // Reads fields in exactly the order writeToParcel writes them; booleans come back true
            // for any nonzero int.
            return Label(
                parcel.readString(),parcel.readValue(Label::class.java.classLoader)!!, parcel.readString(), parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Label?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fontColor)
        // writeValue tags the value with its type, so readValue can restore fontSize whether it
        // holds an Int or a Double.
        parcel.writeValue(fontSize)
        parcel.writeString(text)
        parcel.writeString(textAlign)
        parcel.writeInt(if (italic) 1 else 0)
        parcel.writeInt(if (bold) 1 else 0)
        parcel.writeInt(if (underline) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Replaces every __key__ placeholder in the text with the matching value from dataMap;
    // "title" and "name" fall back to each other when empty.
    fun getLabelString(dataMap:Map<String,Any>):String{
        var text = this.text?:""
        // Null or blank text skips substitution and is returned unchanged, with null becoming "".
        if(text.isNotBlank()) for(k in getKeysWithUnderscores(text)){
            var value = dataMap[k]?.toString()?:""
            // The key matches "title" ignoring case, but the fallback reads the exact "name" key:
            // "Hi __title__" with {"name":"Ann"} gives "Hi Ann".
            if(k.equals("title",true) && value.isEmpty()) value = dataMap["name"]?.toString()?:""
            else if(k.equals("name",true) && value.isEmpty()) value = dataMap["title"]?.toString()?:""
            text = text.replace("__${k}__", value)
        }
        return text
    }

}
