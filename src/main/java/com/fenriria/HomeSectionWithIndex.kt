/*
 * Pairs a HomeSection with an integer index in one immutable value.
 */
package com.fenriria

import com.fenriria.ui.home.HomeSection

data class HomeSectionWithIndex(
    val index: Int,
    val section: HomeSection
)
