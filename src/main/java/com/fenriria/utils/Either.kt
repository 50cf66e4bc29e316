/*
 * Holds either a Left value or a Right value. fold runs the matching callback, and getData returns
 * only a Right's value, otherwise null.
 */
package com.fenriria.utils

sealed class Either<out E, out V> {
    companion object {
        fun <E, V> left(value: E): Either<E, V> {
            return Left(value)
        }

        fun <E, V> right(value: V): Either<E, V> {
            return Right(value)
        }
    }

    fun <R> fold(left: (E) -> R, right: (V) -> R): R {
        return when (this) {
            is Left -> left(value)
            is Right -> right(value)
        }
    }

    /**
     * Using Nothing for the other type parameter lets each case stand as any Either through
     * covariance.
     */
    data class Left<out E>(val value: E) : Either<E, Nothing>()
    data class Right<out V>(val value: V) : Either<Nothing, V>()

    fun getData(): V? {
        return if (this is Right) this.value else null
    }
}
