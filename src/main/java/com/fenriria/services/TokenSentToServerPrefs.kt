@file:JvmName("AppNotificationManagerKt")

package com.fenriria.services

import android.content.SharedPreferences
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * Checks if the given token has been sent to the server by the current user.
 */
fun SharedPreferences.isTokenSentToServer(token: String): Boolean {
	val currentUser = Firebase.auth.currentUser
	// For uid "u1" and token "abc" the key is "u1-abc". With no signed-in user the prefix is the
	// text "null".
	val key = "${currentUser?.uid}-$token"
	val tokens = getStringSet("tokensSentToServer", emptySet()) ?: emptySet()
	return key in tokens
}

/**
 * Adds a token to the list of tokens that have been sent to the server.
 */
fun SharedPreferences.addTokenSentToServer(token: String) {
	val currentUser = Firebase.auth.currentUser
	val key = "${currentUser?.uid}-$token"
	val tokens = getStringSet("tokensSentToServer", emptySet()) ?: emptySet()
	// A new set is built because the set returned by getStringSet must not be changed in place.
	val updatedTokens = tokens + key
	edit()
		.putStringSet("tokensSentToServer", updatedTokens)
		.apply()
}
