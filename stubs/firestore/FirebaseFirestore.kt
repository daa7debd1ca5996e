// Stand-in for Cloud Firestore (not served here): an in-memory document store, see README.
package com.google.firebase.firestore

import com.example.localdelivery.backend.PerApp
import com.example.localdelivery.backend.postToMain
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    /** Calls come from the main thread and from Dispatchers.IO alike. */
    private val lock = Any()
    /** Document path ("orders/abc", "orderChats/o1/messages/m1") -> fields, sorted by path. */
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val watchers = mutableListOf<Watcher<*>>()

    private class Watcher<T>(
        val touches: (String) -> Boolean,
        val read: () -> T,
        val listener: EventListener<T>,
    ) {
        @Volatile
        var active = true

        fun fire() {
            val value = read()
            postToMain { if (active) listener.onEvent(value, null) }
        }
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { documents[path] }

    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        documents.entries
            .filter { it.key.substringBeforeLast('/') == collectionPath }
            .map { it.key.substringAfterLast('/') to it.value }
    }

    internal fun write(path: String, data: Map<String, Any?>) = synchronized(lock) {
        val now = Timestamp.now()
        documents[path] = data.entries.associate { (field, value) -> field to stored(value, now) }
        watchers.filter { it.touches(path) }.forEach { it.fire() }
    }

    /** The listener gets the current value at once and again after every write that [touches]. */
    internal fun <T> listen(touches: (String) -> Boolean, read: () -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) {
            val watcher = Watcher(touches, read, listener)
            watchers += watcher
            watcher.fire()
            ListenerRegistration {
                synchronized(lock) {
                    watcher.active = false
                    watchers -= watcher
                }
            }
        }

    companion object {
        private val instances = PerApp { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instances.of(FirebaseApp.getInstance())
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as the Timestamp of the write. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

/** Values as Firestore keeps them: whole numbers as Long, fractions as Double. */
internal fun stored(value: Any?, now: Timestamp): Any? = when (value) {
    // Any value type not listed here throws INVALID_ARGUMENT, unlike Firestore, which also stores
    // Date, GeoPoint, Blob and DocumentReference values.
    null, is String, is Boolean, is Long, is Double, is Timestamp -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is FieldValue -> now
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to stored(item, now) }
    is List<*> -> value.map { stored(it, now) }
    else -> throw FirebaseFirestoreException(
        "Unsupported value type: ${value.javaClass.name}",
        FirebaseFirestoreException.Code.INVALID_ARGUMENT,
    )
}

class FirebaseFirestoreException(message: String, val code: Code) : com.google.firebase.FirebaseException(message) {
    /**
     * Firestore's own Code enum has many more values, such as NOT_FOUND, ALREADY_EXISTS and
     * ABORTED, but only these four exist here.
     */
    enum class Code { INVALID_ARGUMENT, DEADLINE_EXCEEDED, PERMISSION_DENIED, UNAVAILABLE }
}
