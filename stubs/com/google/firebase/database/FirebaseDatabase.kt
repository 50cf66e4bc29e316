// Stand-in for Firebase Realtime Database: an in-memory JSON tree (maps, strings, booleans, Long/Double)
// that the app reads and writes locally, no network.
// Data file: the system property `firebase.database.file` names a JSON file (a path, or
// "classpath:/name.json" for a test resource); it is read at first use, absent property -> empty tree.
// The top-level "auth" node seeds the FirebaseAuth stand-in and is not part of the tree.
// Arrays are stored as maps keyed "0", "1", ... and read back as lists, as Firebase does.
// Extra public API for the other stand-ins and tests (not in the real SDK):
//   FirebaseDatabase.getInstance().readValue(path: String): Any?          - what getValue() gives at path
//   FirebaseDatabase.getInstance().writeValue(path: String, value: Any?)  - setValue at path (null removes), fires listeners
//   FirebaseDatabase.reset()                                      - drops the tree and listeners; next use re-reads the file
//   fun readDataFile(): Map<String, Any?>                         - the data file as plain JSON values
// Value listeners are called on the main looper, on registration and whenever their query result changes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.io.File
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class FirebaseDatabase private constructor() {
    private class Listening(val path: List<String>, val spec: QuerySpec, val listener: ValueEventListener, val once: Boolean) {
        var last: Any? = Unset
    }
    private object Unset

    private var root: Any? = null
    private var loaded = false
    private val listenings = CopyOnWriteArrayList<Listening>()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var lastPushId = ""

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String) = DatabaseReference(this, splitPath(path))

    /** Stand-in only: the plain value at [path] (Map, List, String, Boolean, Long, Double or null). */
    fun readValue(path: String): Any? = plainValue(read(splitPath(path), QuerySpec()))

    /** Stand-in only: sets [value] at [path] (null removes it) and fires the listeners. */
    fun writeValue(path: String, value: Any?) {
        write(mapOf(splitPath(path) to value))
    }

    internal fun read(path: List<String>, spec: QuerySpec): Any? = synchronized(this) {
        if (!loaded) {
            root = (toTree(readJson()) as? Map<*, *>)?.let { m -> sortedNode(m.filterKeys { it != "auth" }) }
            loaded = true
        }
        spec.apply(nodeAt(root, path))
    }

    internal fun write(values: Map<List<String>, Any?>): Task<Void> {
        val trees = values.mapValues { toTree(it.value) }
        synchronized(this) {
            read(emptyList(), QuerySpec())
            trees.forEach { (path, value) -> root = replaceAt(root, path, 0, value) }
        }
        listenings.filter { l -> !l.once && trees.keys.any { related(it, l.path) } }.forEach { l -> main.post { deliver(l) } }
        return Tasks.forResult(null)
    }

    internal fun listen(path: List<String>, spec: QuerySpec, listener: ValueEventListener, once: Boolean) {
        val l = Listening(path, spec, listener, once)
        listenings.add(l)
        main.post { deliver(l) }
    }

    internal fun unlisten(path: List<String>, spec: QuerySpec, listener: ValueEventListener) {
        listenings.removeAll { it.listener === listener && it.path == path && it.spec == spec }
    }

    private fun deliver(l: Listening) {
        if (l.once && !listenings.remove(l) || !l.once && l !in listenings) return
        val value = read(l.path, l.spec)
        if (l.last !== Unset && l.last == value) return
        l.last = value
        l.listener.onDataChange(DataSnapshot(DatabaseReference(this, l.path), value))
    }

    /** Chronological 20-character push key: 8 characters of time, 12 random, increasing within a millisecond. */
    internal fun pushId(): String = synchronized(this) {
        var time = System.currentTimeMillis()
        val head = CharArray(8)
        for (i in 7 downTo 0) { head[i] = PUSH_CHARS[(time % 64).toInt()]; time /= 64 }
        var id = String(head) + String(CharArray(12) { PUSH_CHARS[Random.nextInt(64)] })
        if (id <= lastPushId) {
            val chars = lastPushId.toCharArray()
            var i = chars.size - 1
            while (chars[i] == PUSH_CHARS.last()) chars[i--] = PUSH_CHARS[0]
            chars[i] = PUSH_CHARS[PUSH_CHARS.indexOf(chars[i]) + 1]
            id = String(chars)
        }
        lastPushId = id
        id
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        /** Stand-in only: drops the tree and all listeners; the data file is read again on next use. */
        @JvmStatic
        fun reset() {
            synchronized(shared) { shared.loaded = false; shared.root = null }
            shared.listenings.clear()
        }
    }
}

/** Stand-in only: the data file as plain JSON values (empty when the property is not set). */
fun readDataFile(): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    return plainValue(toTree(readJson())) as? Map<String, Any?> ?: emptyMap()
}

private fun readJson(): JsonElement {
    val name = System.getProperty("firebase.database.file") ?: return JsonNull.INSTANCE
    val stream = if (name.startsWith("classpath:")) {
        FirebaseDatabase::class.java.getResourceAsStream("/" + name.removePrefix("classpath:").trimStart('/'))
            ?: throw IllegalStateException("firebase.database.file: no resource $name")
    } else {
        File(name).inputStream()
    }
    return stream.reader().use { JsonParser.parseReader(it) }
}

internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

private fun related(a: List<String>, b: List<String>) =
    a.size <= b.size && b.subList(0, a.size) == a || b.size < a.size && a.subList(0, b.size) == b

internal fun nodeAt(node: Any?, path: List<String>): Any? =
    path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

private fun replaceAt(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
    if (i == path.size) return value
    val map = TreeMap<String, Any>(keyOrder)
    (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
    val child = replaceAt(map[path[i]], path, i + 1, value)
    if (child == null) map.remove(path[i]) else map[path[i]] = child
    return map.takeIf { it.isNotEmpty() }
}
