/*
 * Vertical placement of a label box, turned into a Compose Alignment by toBoxAlignment.
 */
package com.fenriria.database.models

enum class LabelBoxAlignment{
    Top,Center,Bottom
}
