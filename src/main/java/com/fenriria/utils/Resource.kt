package com.fenriria.utils

/**
 * Result of a load: Loading, Success with its data, or Error with the exception that stopped it.
 */
sealed class Resource<out T> {
    class Loading<out T> : Resource<T>()
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error<out T>(val exception: Exception) : Resource<T>()

    /**
     * The data of a Success; null for Loading and Error.
     */
    fun getAsData(): T? = (this as? Success)?.data
}
