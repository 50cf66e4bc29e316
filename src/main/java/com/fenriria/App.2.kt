package com.fenriria

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.database.models.ContentModel
import com.fenriria.offline.ContentModelEntity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

const val KEY_BOOKMARK_BOOK_IDS = "bookmarksBooksIds"
const val DOWNLOAD_ITEMS_LIMIT = 500

suspend fun getContentModelLastUpdated(contentId: String): String? {
    return suspendCoroutine { cont ->
        val ref =
            Firebase.database
                .getReference("content")
                .child(contentId)
                .child("lastUpdated")
        ref.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // The template turns any stored value, string or number, into text.
                        val value = "${snapshot.value}"
                        cont.resume(value)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // A cancelled read yields null rather than throwing into the caller.
                    cont.resume(null)
                }
            },
        )
    }
}

private fun ContentModel.toContentEntity(): ContentModelEntity {
    // Every field except headerImageUrl and the two title flags is stored as its toString() text.
    return ContentModelEntity(
        id = this.id.toString(),
        body = this.body.toString(),
        createdDate = createdDate.toString(),
        headerImageUrl = headerImageUrl,
        lastUpdated = lastUpdated.toString(),
        showTitleOnTOC = showTitleOnTOC ?: true,
        shouldShowTitleONHeader = shouldShowTitleONHeader,
        tags = tags.toString(),
        title = title.toString(),
        tocImageUrl = tocImageUrl.toString(),
        type = type.toString(),
    )
}
