// Stand-in for livedata-combinetuple-kt: combineTuple joins LiveData sources into one LiveData of
// a tuple of their latest values (null until a source has emitted), re-emitted when any changes.
package com.zhuinden.livedatacombinetuplekt

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * On any source change, the MediatorLiveData rebuilds the whole tuple from every source's current
 * value.
 */
data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

private fun <R> combine(sources: List<LiveData<*>>, make: () -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        sources.forEach { source -> addSource(source) { value = make() } }
    }

fun <A, B> combineTuple(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A?, B?>> =
    combine(listOf(a, b)) { Pair(a.value, b.value) }

fun <A, B, C> combineTuple(a: LiveData<A>, b: LiveData<B>, c: LiveData<C>): LiveData<Triple<A?, B?, C?>> =
    combine(listOf(a, b, c)) { Triple(a.value, b.value, c.value) }

fun <A, B, C, D, E> combineTuple(
    a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, d: LiveData<D>, e: LiveData<E>
): LiveData<Tuple5<A?, B?, C?, D?, E?>> =
    combine(listOf(a, b, c, d, e)) { Tuple5(a.value, b.value, c.value, d.value, e.value) }

/**
 * Same JVM signature as the top-level pair form otherwise.
 */
@JvmName("combineTupleWith")
fun <A, B> LiveData<A>.combineTuple(b: LiveData<B>): LiveData<Pair<A?, B?>> = combineTuple(this, b)

fun <A, B, C, D> LiveData<A>.combineTuple(
    b: LiveData<B>, c: LiveData<C>, d: LiveData<D>
): LiveData<Tuple4<A?, B?, C?, D?>> =
    combine(listOf(this, b, c, d)) { Tuple4(value, b.value, c.value, d.value) }
