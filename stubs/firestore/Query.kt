// Stand-in for Cloud Firestore's references and queries (not served here): read the in-memory store, see README.
package com.google.firebase.firestore

import com.example.localdelivery.backend.answer
import com.example.localdelivery.backend.randomId
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** Nothing is cached or pending here, so both kinds of listener see the same snapshots. */
enum class MetadataChanges { EXCLUDE, INCLUDE }

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: List<Pair<String, Direction>> = emptyList(),
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to stored(value, Timestamp.now())), order)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, order + (field to direction))

    fun get(): Task<QuerySnapshot> = answer { snapshot() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ it.substringBeforeLast('/') == collectionPath }, ::snapshot, listener)

    /** Like Firestore: a filter or an ordering leaves out documents without that field; ties stay in id order. */
    private fun snapshot(): QuerySnapshot {
        val matches = firestore.readCollection(collectionPath).filter { (_, data) ->
            filters.all { (field, value) -> data.containsKey(field) && sameValue(data[field], value) } &&
                order.all { (field, _) -> data.containsKey(field) }
        }
        val sorted = matches.sortedWith { a, b ->
            order.asSequence()
                .map { (field, direction) ->
                    val result = compareFieldValues(a.second[field], b.second[field])
                    if (direction == Direction.DESCENDING) -result else result
                }
                .firstOrNull { it != 0 } ?: 0
        }
        return QuerySnapshot(sorted.map { (id, data) -> DocumentSnapshot(id, data) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    /** A new document id of 20 letters and digits. */
    fun document(): DocumentReference = document(randomId(20))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = answer { snapshot() }

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void?> = answer<Void?> {
        firestore.write(path, data)
        null
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it == path }, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(id, firestore.read(path))
}

private fun sameValue(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number && (a is Double || b is Double)) a.toDouble() == b.toDouble() else a == b

/** The app orders by whole numbers (`seq`) and timestamps (`createdAt`), one type per field. */
private fun compareFieldValues(a: Any?, b: Any?): Int = when {
    // Strings, and two values of different types, compare as equal here, so such ties fall back on
    // later orderings and then id order, whereas Firestore sorts strings and orders mixed types by
    // a fixed type order.
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Timestamp && b is Timestamp -> a.compareTo(b)
    else -> 0
}
