/*
 * Represents an AppConfig request as one of three states: Loading, Success carrying the config, or
 * Failed carrying a Firebase DatabaseError.
 */
package com.fenriria.database

import com.google.firebase.database.DatabaseError
import com.fenriria.database.models.AppConfig

sealed class AppConfigState {
    object Loading : AppConfigState()
    data class Success(val appConfig: AppConfig) : AppConfigState()
    data class Failed(val error: DatabaseError) : AppConfigState()

    /**
     * Returns the config only in Success; Loading and Failed both give null.
     */
    fun data(): AppConfig? {
        return if (this is Success) appConfig else null
    }
}
