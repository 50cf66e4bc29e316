/*
 * Defines three table cell layouts and parses stored text into one, falling back to OneLine.
 */
package com.fenriria.database.models

/*
Table Cell Layout
 */

enum class TableCellLayout {
    OneLine, TwoLine, ThreeLine;
    companion object{
        fun fromString(layout: String?): TableCellLayout{
            if (layout.isNullOrBlank())
                return OneLine
            else if (layout.equals(OneLine.name,true))
                return OneLine
            else if (layout.equals(TwoLine.name,true))
                return TwoLine
            else if (layout.equals(ThreeLine.name,true))
                return ThreeLine
            else//default
                return OneLine
        }
    }

}
