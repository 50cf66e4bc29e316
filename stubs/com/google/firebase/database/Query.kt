// Stand-in for Firebase Realtime Database queries and references over the in-memory tree of FirebaseDatabase.kt:
// orderByKey / orderByChild / startAt / limitToFirst, value listeners, get(), setValue / updateChildren / push.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** What a query keeps of its node: [child] null orders by key; [start] applies when [hasStart]. */
internal data class QuerySpec(val child: String? = null, val start: Any? = null, val hasStart: Boolean = false, val limit: Int? = null) {
    fun apply(node: Any?): Any? {
        if (this == QuerySpec() || node !is Map<*, *>) return node
        var entries = node.entries.map { it.key as String to it.value }
        if (child != null) {
            val path = splitPath(child)
            entries = entries.sortedWith { a, b -> valueOrder.compare(nodeAt(a.second, path), nodeAt(b.second, path)).takeIf { it != 0 } ?: keyOrder.compare(a.first, b.first) }
            if (hasStart) entries = entries.filter { valueOrder.compare(nodeAt(it.second, path), start) >= 0 }
        } else if (hasStart) {
            entries = entries.filter { start == null || keyOrder.compare(it.first, start.toString()) >= 0 }
        }
        if (limit != null) entries = entries.take(limit)
        return if (entries.isEmpty()) null else LinkedHashMap<String, Any?>().apply { entries.forEach { put(it.first, it.second) } }
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    internal val spec: QuerySpec,
) {
    /**
     * Firebase throws when a query gets a second orderBy call, but in this stub a later orderByKey
     * or orderByChild just replaces the earlier order.
     */
    fun orderByKey() = Query(db, path, spec.copy(child = null))

    fun orderByChild(path: String) = Query(db, this.path, spec.copy(child = path))

    fun startAt(value: String?) = Query(db, path, spec.copy(start = value, hasStart = true))

    fun startAt(value: Double) = Query(db, path, spec.copy(start = toTree(value), hasStart = true))

    /**
     * Firebase throws IllegalArgumentException for a limit of zero, but this stub accepts it and
     * the query then reads as null.
     */
    fun limitToFirst(limit: Int) = Query(db, path, spec.copy(limit = limit))

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(DatabaseReference(db, path), db.read(path, spec)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(path, spec, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.listen(path, spec, listener, true)

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(path, spec, listener)
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path, QuerySpec()) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(db, path + splitPath(pathString))

    fun push() = child(db.pushId())

    fun setValue(value: Any?): Task<Void> = db.write(mapOf(path to value))

    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        db.write(update.entries.associate { path + splitPath(it.key) to it.value })

    override fun toString() = "/" + path.joinToString("/")
}
