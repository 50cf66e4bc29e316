/*
 * Parcelable value with uid, email and name strings, all optional at construction.
 */
package com.fenriria.ui.projects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UpdatedBy(
    val uid: String = "",
    val email: String = "",
    val name: String = ""
) : Parcelable
