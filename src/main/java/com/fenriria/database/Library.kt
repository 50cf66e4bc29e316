/*
 * Holds the library tree read from Firebase, ignoring extra keys. fromMap builds it from a raw map
 * by a Gson round trip to JSON and back.
 */
package com.fenriria.database

import com.google.firebase.database.IgnoreExtraProperties
import com.google.gson.Gson

@IgnoreExtraProperties
data class Library(
        val allAvailableProjects: ArrayList<Projects>? = null,
        val categories: ArrayList<Categories>? = null,
        val categorySelectorText: String? = null,
        val mainscreen: MainScreen? = null,
        val toggleStoreText: String? = null,
        val toggleUserText: String? = null


) {

    companion object {
        fun fromMap(map: Map<*, *>): Library {
            val gson = Gson()
            // Serializing first lets Gson map nested maps and lists onto Projects, Categories and
            // MainScreen.
            val jsonString = gson.toJson(map)

            return gson.fromJson(jsonString, Library::class.java)
        }
    }
}
