/*
 * Describes one table cell as loaded from Firebase, and derives from it the font sizes, colors,
 * which labels are visible and how labels are aligned. Every derived value is recomputed from the
 * stored fields on each read. The Parcelable code writes and reads the fields in one fixed order,
 * with presence flags for the nullable ones.
 */
package com.fenriria.database.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties

/**
 * Firebase skips stored keys that have no matching property. Because every parameter has a
 * default, Kotlin also generates the no-argument constructor that Firebase needs.
 */
@IgnoreExtraProperties
data class TableCell(
    val backgroundColor: String? = null, // Optional, might not always be set
    val backgroundImageUrl: String = "",
    val cellHeight: Long? = null,
    val layout: String = "",
    val showIcon: Boolean = false,
    val mainLabel: Label? = null,
    val iconUrl: String? = null,
    val secondaryLabel: Label? = null, // Optional
    val thirdLabel: Label? = null // Optional
) : Parcelable {
    // Compute fontSize and fontColor for each label individually
    val mainFontSize: Double get() = mainLabel?.fontSize?.toString()?.toDoubleOrNull() ?: Label.DEFAULT_FONT_SIZE
    /**
     * Each size getter parses the text form of the label's fontSize, so a value of 14 gives 14.0.
     * A missing label, a null size or text that does not parse gives Label.DEFAULT_FONT_SIZE.
     */
    val secondaryFontSize: Double get() = secondaryLabel?.fontSize?.toString()?.toDoubleOrNull() ?: Label.DEFAULT_FONT_SIZE
    val thirdFontSize: Double get() = thirdLabel?.fontSize?.toString()?.toDoubleOrNull() ?: Label.DEFAULT_FONT_SIZE

    val mainFontColor: String get() = mainLabel?.fontColor ?: "#000000"
    val secondaryFontColor: String get() = secondaryLabel?.fontColor ?: "#000000"
    val thirdFontColor: String get() = thirdLabel?.fontColor ?: "#000000"


    // Converts `layout` string to `TableCellLayout` via TableCellLayout.fromString
    val tableCellLayout: TableCellLayout get() = TableCellLayout.fromString(layout)


    // Label visibility based on layout type
    val canShowSecondaryLabel: Boolean get() = tableCellLayout in listOf(TableCellLayout.TwoLine, TableCellLayout.ThreeLine) && secondaryLabel != null
    /**
     * For example, a TwoLine cell with all three labels set shows the secondary label but not the
     * third. A OneLine cell shows neither.
     */
    val canShowThirdLabel: Boolean get() = tableCellLayout == TableCellLayout.ThreeLine && thirdLabel != null

    // Alignment calculations
    val mainLabelBoxAlignment: LabelBoxAlignment get() = when (tableCellLayout) {
        // OneLine centers its single label. Other layouts pin it to the top.
        TableCellLayout.OneLine -> LabelBoxAlignment.Center
        else -> LabelBoxAlignment.Top
    }

    val secondaryLabelBoxAlignment: LabelBoxAlignment get() = when (tableCellLayout) {
        TableCellLayout.ThreeLine -> LabelBoxAlignment.Center
        else -> LabelBoxAlignment.Bottom
    }

    val thirdLabelBoxAlignment: LabelBoxAlignment get() = LabelBoxAlignment.Bottom

    // Parcelable implementation
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(backgroundColor)
        parcel.writeString(backgroundImageUrl)
        // cellHeight and each label are preceded by an int flag, 1 when present and 0 when null.
        // createFromParcel reads this flag before it reads the value.
        cellHeight?.let { parcel.writeInt(1); parcel.writeLong(it) } ?: parcel.writeInt(0)
        parcel.writeString(layout)
        parcel.writeInt(if (showIcon) 1 else 0)
        mainLabel?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)
        parcel.writeString(iconUrl)
        secondaryLabel?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)
        thirdLabel?.let { parcel.writeInt(1); it.writeToParcel(parcel, flags) } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<TableCell> {
        override fun createFromParcel(parcel: Parcel): TableCell {
            // The non-null assertions hold because backgroundImageUrl and layout are non-nullable
            // and are always written as strings.
            return TableCell(
                backgroundColor = parcel.readString(),
                backgroundImageUrl = parcel.readString()!!,
                cellHeight = if (parcel.readInt() == 0) null else parcel.readLong(),
                layout = parcel.readString()!!,
                showIcon = parcel.readInt() != 0,
                mainLabel = if (parcel.readInt() == 0) null else Label.CREATOR.createFromParcel(parcel),
                iconUrl = parcel.readString(),
                secondaryLabel = if (parcel.readInt() == 0) null else Label.CREATOR.createFromParcel(parcel),
                thirdLabel = if (parcel.readInt() == 0) null else Label.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<TableCell?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TableCell> = Creator()
    }
}
