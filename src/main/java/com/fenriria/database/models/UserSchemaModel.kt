/*
 * Holds optional URL strings and a timestamp, filled from an untyped map.
 */
package com.fenriria.database.models

import com.google.gson.Gson

data class UserSchemaModel(val deleteUserUrl: String? = null, val forgotPasswordUrl: String? = null, val profileUpdateUrl: String? = null, val registerUserUrl: String? = null, val lastUpdated: Long? = null) {
    companion object {
        fun fromMap(map: Map<*, *>): UserSchemaModel {
            // The map is written to JSON and parsed back so Gson matches keys to same-named
            // properties.
            return Gson().fromJson(Gson().toJson(map), UserSchemaModel::class.java)
        }
    }
}
