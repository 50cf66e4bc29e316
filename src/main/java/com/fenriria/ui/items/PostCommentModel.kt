/*
 * Holds one posted comment with its author, vessel details and status, and turns its loosely typed
 * rating fields into numbers. Ratings are typed Any? so either text or numbers fit, and
 * getRatingValue and the per-category getters parse them through toString on each call. The
 * comment id is assigned separately, after construction, through setIdOfComment.
 */
package com.fenriria.ui.items

data class PostCommentModel(
    val body: String = "",
    val createdOn: Long = 0,
    private val id: Any? = null,
    val lastUpdated: Long = 0,
    val status: String = "",
    val userId: Any? = null,
    val rating: Any? = null,
    val userName: String = "",
    val vesselDraft: String = "",
    val vesselLOA: String = "",
    val vesselType: String = "",
    val holdingRating: Any? = null,
    val windProtectionRating: Any? = null,
    val currentFlowRating: Any? = null,
    val wakeProtectionRating: Any? = null,
    val scenicBeautyRating: Any? = null,
    val shoreAccessRating: Any? = null,
    val petFriendlyRating: Any? = null,
    val easeOfShoppingRating: Any? = null,
    val WiFiRating: Any? = null,
    val cellServiceRating: Any? = null
) {

    /**
     * Empty until setIdOfComment runs; being declared in the body, it is left out of the data
     * class's equals, hashCode, toString and copy.
     */
    var commentId = ""

    /**
     * A null rating gives 0.0, while a non-null value that fails to parse gives 5.0; for example
     * "4" yields 4.0 and "abc" yields 5.0.
     */
    fun getRatingValue() = rating?.let {
        try {
            it.toString().toDouble()
        } catch (ex: Exception) {
            5.0
        }
    } ?: 0.0

    fun setIdOfComment(commentId: String) {
        this.commentId = commentId
    }

    /**
     * Matches "live" ignoring case, so "LIVE" and "Live" both count.
     */
    val isCommentLive get() = status.equals("live", true)
    /**
     * Read from the rating fields on each access, since Gson fills them after construction.
     * Unparseable text yields null here, not a default.
     */
    val holdingRatingValue: Double? get() = holdingRating?.toString()?.toDoubleOrNull()
    val windProtectionRatingValue: Double? get() = windProtectionRating?.toString()?.toDoubleOrNull()
    val currentFlowRatingValue: Double? get() = currentFlowRating?.toString()?.toDoubleOrNull()
    val wakeProtectionRatingValue: Double? get() = wakeProtectionRating?.toString()?.toDoubleOrNull()
    val scenicBeautyRatingValue: Double? get() = scenicBeautyRating?.toString()?.toDoubleOrNull()
    val shoreAccessRatingValue: Double? get() = shoreAccessRating?.toString()?.toDoubleOrNull()
    val petFriendlyRatingValue: Double? get() = petFriendlyRating?.toString()?.toDoubleOrNull()
    val easeOfShoppingRatingValue: Double? get() = easeOfShoppingRating?.toString()?.toDoubleOrNull()
    val WiFiRatingValue: Double? get() = WiFiRating?.toString()?.toDoubleOrNull()
    val cellServiceRatingValue: Double? get() = cellServiceRating?.toString()?.toDoubleOrNull()
}
