/*
 * Holds splash download status; progressString multiplies progress by 100 before formatting, so
 * 0.5 becomes 50 followed by a percent sign.
 */
package com.fenriria.ui.home

data class SplashLoadingState(
    val loading: Boolean,
    val downloadItemsCount: Int,
    val progress: Double,
    val currentCategory: String,
) {
    // Progress below 5% is not shown
    val progressString: String
        get() = if (progress < 0.05) "" else "${(progress*100).toTwoPoints()}%"
    companion object {
        /**
         * Idle state whose progress of 0.0 is below the threshold, giving an empty progressString.
         */
        fun notLoading() = SplashLoadingState(false, 0, 0.0, "")
    }
}
