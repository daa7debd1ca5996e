package com.example.localdelivery.data

import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.InboxItem
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.PartnerApplication
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.MutableStateFlow

class CloudRepository : DeliveryRepository {
    private var runtimeListener: ListenerRegistration? = null
    private val problem = MutableStateFlow<String?>(null)
    private val orderListeners = mutableListOf<ListenerRegistration>()
    private val secretListeners = mutableListOf<ListenerRegistration>()
    private var closed = false

    /**
     * A role other than admin, customer or courier makes the queries return nothing.
     */
    private var currentRole = "viewer"
    private var runtimeState: DemoState? = null
    /**
     * -1 means no runtime document has been read yet.
     */
    private var runtimeRevision = -1L
    private var liveOrders = emptyList<LocalOrder>()
    private var orderSecrets = emptyMap<String, OrderSecret>()
    private var livePartnerApplications = emptyList<PartnerApplication>()
    private var liveNotifications = emptyList<InboxItem>()
    private val orderBuckets = LinkedHashMap<String, Map<String, LocalOrder>>()
    private val secretBuckets = LinkedHashMap<String, Map<String, OrderSecret>>()

    private suspend fun queryVisibleOrders(): List<LocalOrder> {
        val snapshots: List<QuerySnapshot> = when (currentRole) {
            "admin" -> listOf(ordersCollection.get().awaitResult())
            "customer" -> listOf(ordersCollection.whereEqualTo("customerId", deviceUid).get().awaitResult())
            // Couriers see open orders as well as the ones assigned to them.
            "courier" -> listOf(
                ordersCollection.whereEqualTo("status", "OPEN").get().awaitResult(),
                ordersCollection.whereEqualTo("courierId", deviceUid).get().awaitResult(),
            )
            else -> emptyList()
        }
        // Keyed by id, so an order returned by both courier queries is kept once, with the later
        // snapshot's copy.
        val orders = mutableMapOf<String, LocalOrder>()
        snapshots.forEach { snapshot ->
            snapshot.documents.map { decodeOrder(it) }.forEach { order ->
                orders[order.id] = order
            }
        }
        return orders.values.toList()
    }

    private suspend fun queryVisibleSecrets(): Map<String, OrderSecret> {
        val snapshots: List<QuerySnapshot> = when (currentRole) {
            "admin" -> listOf(secretsCollection.get().awaitResult())
            "customer" -> listOf(secretsCollection.whereEqualTo("customerId", deviceUid).get().awaitResult())
            "courier" -> listOf(secretsCollection.whereEqualTo("courierId", deviceUid).get().awaitResult())
            else -> emptyList()
        }
        val secrets = mutableMapOf<String, OrderSecret>()
        snapshots.forEach { snapshot ->
            snapshot.documents.forEach { document ->
                secrets[document.id] = decodeSecret(document)
            }
        }
        return secrets
    }

    private suspend fun syncFromServer() {
        val runtime = decodeRuntime(runtimeDocument.get().awaitResult())
        runtimeState = runtime.state
        runtimeRevision = runtime.revision
        liveOrders = queryVisibleOrders()
        orderSecrets = queryVisibleSecrets()
        livePartnerApplications = loadPartnerApplications()
        liveNotifications = loadNotifications()
        // Combined state is applied once, after every field has been reloaded.
        applyCombined()
    }

    private fun clearListeners() {
        runtimeListener?.remove()
        runtimeListener = null
        orderListeners.forEach { it.remove() }
        orderListeners.clear()
        secretListeners.forEach { it.remove() }
        secretListeners.clear()
        // Buckets from removed listeners are dropped so a later rebuild cannot merge stale
        // results.
        orderBuckets.clear()
        secretBuckets.clear()
    }

    private fun rebuildOrdersFromBuckets() {
        val orders = mutableMapOf<String, LocalOrder>()
        // Merging by id makes an order matched by two queries (such as an open order assigned to
        // this courier) appear once. When an id repeats, the bucket inserted later wins.
        orderBuckets.values.forEach { bucket ->
            bucket.values.forEach { order -> orders[order.id] = order }
        }
        liveOrders = orders.values.toList()
        applyCombined()
    }

    private fun rebuildSecretsFromBuckets() {
        val secrets = mutableMapOf<String, OrderSecret>()
        secretBuckets.values.forEach { bucket -> secrets.putAll(bucket) }
        orderSecrets = secrets
        applyCombined()
    }

    private fun listenOrders(key: String, query: Query) {
        // Including metadata changes fires the listener again when cached data is confirmed by the
        // server, which lets the problem clear.
        orderListeners += query.addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (closed) return@addSnapshotListener
            if (error != null) {
                problem.value = cloudError(error, deviceUid)
                return@addSnapshotListener
            }
            // Local writes not yet confirmed by the server are skipped.
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener
            try {
                // The whole bucket is replaced, so orders that have left this query drop out. If
                // decoding throws, the previous bucket stays as it was.
                orderBuckets[key] = snapshot.documents
                    .map { decodeOrder(it) }
                    .associateBy { it.id }
                rebuildOrdersFromBuckets()
                // A cached snapshot does not show the server is reachable, so only a
                // server-confirmed one clears the problem.
                if (!snapshot.metadata.isFromCache) problem.value = null
            } catch (exception: Exception) {
                problem.value = cloudError(exception, deviceUid)
            }
        }
    }

    private fun listenSecrets(key: String, query: Query) {
        secretListeners += query.addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (closed) return@addSnapshotListener
            if (error != null) {
                problem.value = cloudError(error, deviceUid)
                return@addSnapshotListener
            }
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener
            try {
                secretBuckets[key] = snapshot.documents.associate { it.id to decodeSecret(it) }
                rebuildSecretsFromBuckets()
                if (!snapshot.metadata.isFromCache) problem.value = null
            } catch (exception: Exception) {
                problem.value = cloudError(exception, deviceUid)
            }
        }
    }
}
