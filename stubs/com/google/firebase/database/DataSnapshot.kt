// Stand-in for Firebase Realtime Database snapshots: an immutable view of a node of the in-memory tree;
// getValue(Class) maps through Gson, honouring @PropertyName. Also the tree's value conversions and orders.
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.ToNumberPolicy
import java.util.TreeMap

class DataSnapshot internal constructor(val ref: DatabaseReference, private val node: Any?) {
    val key: String?
        get() = ref.key

    /** Map, List, String, Boolean, Long, Double or null, as Firebase gives them. */
    val value: Any?
        get() = plainValue(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    val childrenCount: Long
        get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    fun exists() = node != null

    fun child(path: String) = DataSnapshot(ref.child(path), nodeAt(node, splitPath(path)))

    fun hasChild(path: String) = nodeAt(node, splitPath(path)) != null

    fun <T> getValue(valueType: Class<T>): T? {
        val plain = plainValue(node) ?: return null
        return try {
            gson.fromJson(gson.toJsonTree(plain), valueType)
        } catch (e: JsonParseException) {
            throw DatabaseException("Can't convert $ref to ${valueType.name}: ${e.message}")
        }
    }

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}

private val gson: Gson = GsonBuilder()
    .setFieldNamingStrategy { it.getAnnotation(PropertyName::class.java)?.value ?: it.name }
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .create()

/** Firebase key order: 32-bit integer keys first, numerically, then the other keys as strings. */
internal val keyOrder = Comparator<String> { a, b ->
    val x = a.toIntOrNull()?.takeIf { it.toString() == a }
    val y = b.toIntOrNull()?.takeIf { it.toString() == b }
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

/** Firebase child-value order: null, false, true, numbers, strings, objects. */
internal val valueOrder = Comparator<Any?> { a, b ->
    fun rank(v: Any?) = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }
    when {
        rank(a) != rank(b) -> rank(a).compareTo(rank(b))
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}

internal fun sortedNode(entries: Map<*, *>): Map<String, Any>? =
    TreeMap<String, Any>(keyOrder).apply { entries.forEach { (k, v) -> if (v != null) put(k.toString(), v) } }.takeIf { it.isNotEmpty() }

/** Turns a written or loaded value into a tree node: sorted maps without nulls, Long for whole numbers. */
internal fun toTree(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Char, is Enum<*> -> value.toString()
    is Long, is Int, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
    is Map<*, *> -> sortedNode(value.mapValues { toTree(it.value) })
    is Iterable<*> -> sortedNode(value.withIndex().associate { it.index to toTree(it.value) })
    is Array<*> -> toTree(value.asList())
    is JsonElement -> when {
        value.isJsonNull -> null
        value.isJsonObject -> sortedNode(value.asJsonObject.entrySet().associate { it.key to toTree(it.value) })
        value.isJsonArray -> toTree(value.asJsonArray.toList())
        value.asJsonPrimitive.isBoolean -> value.asBoolean
        value.asJsonPrimitive.isNumber -> value.asString.toLongOrNull() ?: toTree(value.asDouble)
        else -> value.asString
    }
    else -> toTree(gson.toJsonTree(value))
}

/** A tree node as Firebase hands it out: maps whose keys are mostly 0..n become lists. */
internal fun plainValue(node: Any?): Any? {
    if (node !is Map<*, *>) return node
    val indexes = node.keys.map { k -> (k as String).toIntOrNull()?.takeIf { it >= 0 && it.toString() == k } }
    if (indexes.isNotEmpty() && indexes.all { it != null } && indexes.maxOf { it!! } < 2 * node.size) {
        val list = MutableList<Any?>(indexes.maxOf { it!! } + 1) { null }
        node.forEach { (k, v) -> list[(k as String).toInt()] = plainValue(v) }
        return list
    }
    return LinkedHashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, plainValue(v)) } }
}
