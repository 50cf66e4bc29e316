package com.fenriria.ui.library

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.database.models.ContentModel

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Reads content/<contentId> once. Returns null both when the node is missing and when the read is
 * cancelled, so callers cannot tell the two apart.
 */
suspend fun getContentModel(
    contentId: String
): ContentModel? = suspendCoroutine { continuation ->
    val database: FirebaseDatabase = Firebase.database
    val contentRef: DatabaseReference = database.getReference("content")

    contentRef.child(contentId)
        .addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val contentItem = snapshot.getValue(ContentModel::class.java)
                    continuation.resume(contentItem)
                } else {
                    continuation.resume(null)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                continuation.resume(null)
            }
        })
}
