// Stand-in for Cloud Firestore's snapshots (not served here): values read from the in-memory store, see README.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** Every snapshot here comes straight from the store: never from a cache, never with pending writes. */
class SnapshotMetadata internal constructor() {
    val isFromCache: Boolean = false

    fun hasPendingWrites(): Boolean = false
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    val metadata = SnapshotMetadata()

    fun exists(): Boolean = data != null

    operator fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as? String

    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as? Number)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    fun getTimestamp(field: String): Timestamp? = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val metadata = SnapshotMetadata()
}
