/*
 * Keeps one DemoState flow built from several sources: a shared runtime document with a revision
 * number, per-order documents, and per-order secret documents that hold the destination detail. It
 * also folds in a legacy archive read once, a draft kept on the device, and notifications and
 * partner applications fetched through cloud functions. load must run first: it checks the account
 * role, reads everything once, then attaches snapshot listeners scoped to that role. Every change,
 * from a listener, a full sync or a draft save, ends in applyCombined, which rebuilds the flow
 * value. Commands go to cloud functions under the mutex, followed by a full sync and unawaited
 * notification calls; close stops the listeners for good.
 */
package com.example.localdelivery.data

import android.content.Context
import android.util.Log
import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.Actor
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.COURIER_JOIN_TERMS_VERSION
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.CourierApplicationInput
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.HgoPendingCommission
import com.example.localdelivery.domain.InboxItem
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.Outcome
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.Role
import com.example.localdelivery.domain.StateCodec
import com.example.localdelivery.domain.SubmitOffer
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Suspends until the task succeeds, fails or is cancelled.
private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> if (continuation.isActive) continuation.resume(result) }
    // The isActive checks keep a late result or error from resuming a continuation that was
    // already cancelled.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    // A cancelled task cancels the waiting coroutine, so the caller gets a CancellationException
    // instead of a value.
    addOnCanceledListener { continuation.cancel() }
}

/**
 * Turns any error into text for the user. It walks the cause chain and lets the first Firestore
 * exception decide: PERMISSION_DENIED gives a message that includes the uid, and UNAVAILABLE or
 * DEADLINE_EXCEEDED give a connection message. Otherwise the message of the first
 * IllegalArgumentException in the chain wins, so texts from require() reach the user. After that
 * comes the error's own localized message, then a fixed fallback.
 */
fun cloudError(error: Throwable, uid: String): String {
    // At most eight links are examined, which also bounds the walk if a cause chain loops back on
    // itself.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    val firestoreError = chain.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
    return when {
        firestoreError?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED ->
            "صلاحيات Firebase رفضت العملية. تأكد من نشر قواعد Firestore الجديدة ومن تفعيل الحساب. UID: $uid"
        firestoreError?.code in listOf(
            FirebaseFirestoreException.Code.UNAVAILABLE,
            FirebaseFirestoreException.Code.DEADLINE_EXCEEDED,
        ) -> "تعذر الاتصال بـ Firebase. تحقق من الإنترنت ثم أعد المحاولة."
        else -> chain.filterIsInstance<IllegalArgumentException>().firstOrNull()?.message
            ?: error.localizedMessage
            ?: "تعذر الاتصال بـ Firebase"
    }
}

class CloudRepository(context: Context) : DeliveryRepository {
    /**
     * Lazy, so no Firebase instance is fetched until the first call that needs one.
     */
    private val auth by lazy { FirebaseAuth.getInstance() }
    private val db by lazy { FirebaseFirestore.getInstance() }
    /**
     * Every callable in this class is called in this one region.
     */
    private val functions by lazy { FirebaseFunctions.getInstance("us-central1") }
    /**
     * Single document that holds the shared part of the state, encoded in "payload", with a
     * "revision" counter beside it.
     */
    private val runtimeDocument by lazy { db.collection("deliveryRuntime").document("pilot-v2") }
    /**
     * Read once by loadLegacyArchive; only the orders inside its payload are used.
     */
    private val legacyDocument by lazy { db.collection("deliverySandboxes").document("pilot-v1") }
    private val ordersCollection by lazy { db.collection("orders") }
    private val secretsCollection by lazy { db.collection("orderSecrets") }
    /**
     * Not private because the loadDraft and storeDraft extension functions read and write the
     * "draft" key through it.
     */
    internal val preferences = context.getSharedPreferences("cloud-draft-v2", Context.MODE_PRIVATE)
    /**
     * Serialises load, execute, refresh, saveDraft and the list reloads of the other calls, so two
     * full syncs never interleave their field assignments.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(DemoState())

    /**
     * Read-only view of mutable; applyCombined is the only place that assigns its value.
     */
    override val state: StateFlow<DemoState> = mutable

    /**
     * Holds the last sync error as display text. load clears it, and so does any listener snapshot
     * that came from the server rather than the cache.
     */
    private val problem = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = problem

    /**
     * Empty when nobody is signed in, which is why callers test isNotBlank before using it.
     */
    val deviceUid: String
        get() = auth.currentUser?.uid.orEmpty()

    private var runtimeListener: ListenerRegistration? = null
    /**
     * Registrations are kept so clearListeners can remove them; orders and secrets are kept apart
     * because they fill different buckets.
     */
    private val orderListeners = mutableListOf<ListenerRegistration>()
    private val secretListeners = mutableListOf<ListenerRegistration>()
    /**
     * One entry per listener key, such as "open" or "assigned", holding that query's latest orders
     * by id; merging the buckets lets an order matched by two queries appear once.
     */
    private val orderBuckets = LinkedHashMap<String, Map<String, LocalOrder>>()
    private val secretBuckets = LinkedHashMap<String, Map<String, OrderSecret>>()
    private var runtimeState = DemoState()
    /**
     * Starts at -1 so the first runtime snapshot, whose revision is 0 or more, always passes the
     * revision check in the runtime listener.
     */
    private var runtimeRevision = -1L
    private var legacyOrders = emptyList<LocalOrder>()
    private var liveOrders = emptyList<LocalOrder>()
    private var orderSecrets = emptyMap<String, OrderSecret>()
    private var livePartnerApplications = emptyList<PartnerApplication>()
    private var liveNotifications = emptyList<InboxItem>()
    private var localDraft = OrderDraft()
    /**
     * Lowercased role set by loadAccountRole. The query methods and attachListeners choose their
     * queries from it, and any other value gives no orders or secrets.
     */
    private var currentRole = ""
    /**
     * Set only by close and never reset; applyCombined and every listener callback return early
     * once it is true.
     */
    private var closed = false

    private fun decodeRuntime(snapshot: DocumentSnapshot): RuntimeSnapshot {
        // A runtime document that does not exist yet counts as an empty state at revision 0.
        if (!snapshot.exists()) return RuntimeSnapshot(DemoState(), 0)
        val encoded = snapshot.getString("payload") ?: error("بيانات runtime غير صالحة")
        // Orders and the draft are blanked because they come from the orders collection and the
        // device, never from this document; a missing revision field reads as 0.
        return RuntimeSnapshot(StateCodec.decode(encoded).copy(orders = emptyList(), draft = OrderDraft()), snapshot.getLong("revision") ?: 0L)
    }

    private fun runtimeFields(state: DemoState, nextRevision: Long): Map<String, Any> {
        val sharedState = state.copy(orders = emptyList(), draft = OrderDraft())
        val encoded = StateCodec.encode(sharedState)
        require(encoded.toByteArray(Charsets.UTF_8).size < 700_000) { "بيانات runtime أصبحت كبيرة؛ يلزم فصل المزيد من المجموعات" }
        return mapOf("payload" to encoded, "revision" to nextRevision, "updatedAt" to FieldValue.serverTimestamp(), "updatedBy" to deviceUid)
    }

    private fun publicOrder(order: LocalOrder): LocalOrder = order.copy(destinationDetail = "")

    private fun orderFields(order: LocalOrder): Map<String, Any> {
        val publicOrder = publicOrder(order)
        return mapOf(
            "payload" to StateCodec.json.encodeToString(LocalOrder.serializer(), publicOrder),
            "customerId" to order.customerId,
            "courierId" to (order.agreement?.courierId.orEmpty()),
            "kind" to order.kind.name,
            "status" to order.status.name,
            "createdAt" to order.createdAt,
            "searchExpiresAt" to order.searchExpiresAt,
            "version" to order.version,
            "updatedAt" to FieldValue.serverTimestamp(),
            "updatedBy" to deviceUid,
        )
    }

    private fun secretFields(order: LocalOrder): Map<String, Any> = mapOf(
        "customerId" to order.customerId,
        "courierId" to (order.agreement?.courierId.orEmpty()),
        "destinationDetail" to order.destinationDetail,
        "updatedAt" to FieldValue.serverTimestamp(),
        "updatedBy" to deviceUid,
    )

    /**
     * Only "payload" is decoded, and the query fields stored beside it are ignored. A missing
     * payload or bad JSON throws: listeners report that through problem, and a full sync passes it
     * on.
     */
    private fun decodeOrder(snapshot: DocumentSnapshot): LocalOrder {
        val encoded = snapshot.getString("payload") ?: error("طلب سحابي غير صالح")
        return StateCodec.json.decodeFromString(LocalOrder.serializer(), encoded)
    }

    /**
     * Missing fields become empty strings; callers key the result by document id, not by a field.
     */
    private fun decodeSecret(snapshot: DocumentSnapshot) = OrderSecret(
        customerId = snapshot.getString("customerId").orEmpty(),
        courierId = snapshot.getString("courierId").orEmpty(),
        destinationDetail = snapshot.getString("destinationDetail").orEmpty(),
    )

    /**
     * Builds the published state. Each live order gets the destination detail from its secret when
     * that detail is not blank. Legacy orders are inserted first and live ones after, so a live
     * order replaces a legacy one with the same id but keeps the legacy position: legacy [A, B]
     * and live [B', C] give [A, B', C]. The draft, partner applications and inbox come from their
     * own fields, and everything else comes from runtimeState.
     */
    private fun applyCombined() {
        if (closed) return
        val privateOrders = liveOrders.map { order ->
            val detail = orderSecrets[order.id]?.destinationDetail.orEmpty()
            if (detail.isBlank()) order else order.copy(destinationDetail = detail)
        }
        val byId = linkedMapOf<String, LocalOrder>()
        legacyOrders.forEach { byId[it.id] = it }
        privateOrders.forEach { byId[it.id] = it }
        mutable.value = runtimeState.copy(
            orders = byId.values.toList(),
            draft = localDraft,
            partnerApplications = livePartnerApplications,
            inbox = liveNotifications
        )
    }

    /**
     * Reads users/{uid} and requires three things: the document exists, "enabled" is exactly true
     * (absent counts as false), and the role is one of three values. Each failure throws
     * IllegalArgumentException, whose message cloudError passes to the user.
     */
    private suspend fun loadAccountRole() {
        val uid = deviceUid
        require(uid.isNotBlank()) { "يجب تسجيل الدخول أولاً" }
        val accountSnapshot = db.collection("users").document(uid).get().awaitResult()
        require(accountSnapshot.exists()) { "ملف الحساب غير موجود" }
        require(accountSnapshot.getBoolean("enabled") == true) { "هذا الحساب غير مفعل" }
        // Trimmed and lowercased with the root locale, so " Courier " becomes "courier".
        currentRole = accountSnapshot.getString("role")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        require(currentRole in setOf("customer", "courier", "admin")) { "نوع الحساب غير صالح" }
    }

    private suspend fun loadLegacyArchive() {
        // The archive is optional: a failed read, a missing document, a blank payload or a decode
        // error all leave legacyOrders empty instead of failing load.
        val snapshot = try { legacyDocument.get().awaitResult() } catch (e: Exception) { null }
        legacyOrders = if (snapshot == null || !snapshot.exists()) emptyList() else try {
            snapshot.getString("payload")?.takeIf { it.isNotBlank() }?.let { StateCodec.decode(it).orders }.orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * One-shot version of the order listeners, using the same per-role queries. A courier's open
     * and assigned results are merged by id, so an order that is both open and assigned to them
     * appears once.
     */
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
        val orders = mutableMapOf<String, LocalOrder>()
        snapshots.forEach { snapshot ->
            snapshot.documents.map { decodeOrder(it) }.forEach { order ->
                orders[order.id] = order
            }
        }
        return orders.values.toList()
    }

    /**
     * Couriers get secrets only for orders assigned to them, so the open orders they browse carry
     * no destination detail.
     */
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

    /**
     * Full re-read that overwrites the runtime state and revision, orders, secrets, applications
     * and inbox, then publishes once. The revision is replaced by what was read, whatever a
     * listener last accepted. If a step throws, the fields already assigned stay and show up at
     * the next applyCombined.
     */
    private suspend fun syncFromServer() {
        val runtime = decodeRuntime(runtimeDocument.get().awaitResult())
        runtimeState = runtime.state
        runtimeRevision = runtime.revision
        liveOrders = queryVisibleOrders()
        orderSecrets = queryVisibleSecrets()
        livePartnerApplications = loadPartnerApplications()
        liveNotifications = loadNotifications()
        applyCombined()
    }

    /**
     * Buckets are emptied along with the listeners so results of old queries cannot mix with new
     * ones; liveOrders and orderSecrets keep their last values until a new snapshot rebuilds them.
     */
    private fun clearListeners() {
        runtimeListener?.remove()
        runtimeListener = null
        orderListeners.forEach { it.remove() }
        orderListeners.clear()
        secretListeners.forEach { it.remove() }
        secretListeners.clear()
        orderBuckets.clear()
        secretBuckets.clear()
    }

    /**
     * Buckets are walked in insertion order, so for an id present in two buckets the later
     * bucket's copy wins.
     */
    private fun rebuildOrdersFromBuckets() {
        val orders = mutableMapOf<String, LocalOrder>()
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

    /**
     * INCLUDE also delivers metadata-only changes, such as a cached result being confirmed by the
     * server, which lets the callback clear problem once the server answers.
     */
    private fun listenOrders(key: String, query: Query) {
        orderListeners += query.addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (closed) return@addSnapshotListener
            if (error != null) {
                problem.value = cloudError(error, deviceUid)
                return@addSnapshotListener
            }
            // Local writes not yet confirmed by the server are skipped.
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener
            try {
                // The key's bucket is replaced whole, so a document that left the query also
                // leaves the merged list.
                orderBuckets[key] = snapshot.documents
                    .map { decodeOrder(it) }
                    .associateBy { it.id }
                rebuildOrdersFromBuckets()
                // A cache snapshot does not prove the server is reachable, so only a server
                // snapshot clears the error.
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
                // Same replace-whole rule as for orders, keyed by the secret's document id.
                secretBuckets[key] = snapshot.documents.associate { it.id to decodeSecret(it) }
                rebuildSecretsFromBuckets()
                if (!snapshot.metadata.isFromCache) problem.value = null
            } catch (exception: Exception) {
                problem.value = cloudError(exception, deviceUid)
            }
        }
    }

    /**
     * Clearing first means a second load does not stack a second set of listeners on the first.
     */
    private fun attachListeners() {
        clearListeners()

        runtimeListener = runtimeDocument.addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (closed) return@addSnapshotListener
            if (error != null) {
                problem.value = cloudError(error, deviceUid)
                return@addSnapshotListener
            }
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener
            try {
                val decoded = decodeRuntime(snapshot)
                // Drops a snapshot older than what is held, for example a cached revision 4
                // arriving after a full sync read 5; an equal revision is accepted and
                // republished.
                if (decoded.revision >= runtimeRevision) {
                    runtimeRevision = decoded.revision
                    runtimeState = decoded.state
                    applyCombined()
                }
                if (!snapshot.metadata.isFromCache) problem.value = null
            } catch (e: Exception) {
                problem.value = cloudError(e, deviceUid)
            }
        }

        // Captured once, so the queries stay bound to the account signed in at attach time; a role
        // outside the three attaches only the runtime listener.
        val uid = deviceUid
        // Each role listens only to the orders and secrets that concern it.
        when (currentRole) {
            "courier" -> {
                listenOrders("open", ordersCollection.whereEqualTo("status", "OPEN"))
                listenOrders("assigned", ordersCollection.whereEqualTo("courierId", uid))
                listenSecrets("assigned", secretsCollection.whereEqualTo("courierId", uid))
            }
            "customer" -> {
                listenOrders("customer", ordersCollection.whereEqualTo("customerId", uid))
                listenSecrets("customer", secretsCollection.whereEqualTo("customerId", uid))
            }
            "admin" -> {
                listenOrders("all", ordersCollection)
                listenSecrets("all", secretsCollection)
            }
        }
    }

    /**
     * Runs on the main thread, where Firestore listener callbacks also run, so the plain fields
     * are only touched there; file access goes to IO. Order matters: the role must be known before
     * any query, and the full sync must finish before the listeners start, since their revision
     * check builds on the revision it read. The closed check skips attaching when close ran during
     * the awaits.
     */
    override suspend fun load() = withContext(Dispatchers.Main.immediate) {
        mutex.withLock {
            problem.value = null
            localDraft = withContext(Dispatchers.IO) { loadDraft() }
            // The draft is read even when nobody is signed in; this check only guards the network
            // work that follows.
            require(auth.currentUser != null) { "سجل الدخول إلى الحساب أولاً" }
            loadAccountRole()
            loadLegacyArchive()
            syncFromServer()
            if (!closed) attachListeners()
        }
    }

    /**
     * The when has no else branch, so a new Command type needs a case here before the code
     * compiles; only PublishOrder has no order id, because its id comes back from the server.
     */
    private fun targetOrderId(command: Command): String? = when (command) {
        is PublishOrder -> null
        is SubmitOffer -> command.orderId
        is AcceptOffer -> command.orderId
        is AdvanceOrder -> command.orderId
        is RecordPurchase -> command.orderId
        is ConfirmDelivery -> command.orderId
        is ReportCash -> command.orderId
        is ConfirmCash -> command.orderId
        is CancelOrder -> command.orderId
        is RateOrder -> command.orderId
    }

    private fun isLegacyId(id: String) = legacyOrders.any { it.id == id }

    /**
     * Sends "new_offer" only when the state after the command holds an offer by this device on
     * that order whose id was absent before; if none is found, nothing is sent. AcceptOffer always
     * sends "offer_accepted". The call is not awaited: a failed call is only logged, and the try
     * catches errors thrown while starting it.
     */
    private fun notifyOfferEventAfterCommit(
        command: Command,
        before: DemoState,
        after: DemoState
    ) {
        val payload = when (command) {
            is SubmitOffer -> {
                val previousOfferIds = before.offers.map { it.id }.toSet()
                val newOffer = after.offers.firstOrNull {
                    it.orderId == command.orderId &&
                        it.courierId == deviceUid &&
                        it.id !in previousOfferIds
                } ?: return

                mapOf(
                    "type" to "new_offer",
                    "orderId" to command.orderId,
                    "offerId" to newOffer.id
                )
            }

            is AcceptOffer -> mapOf(
                "type" to "offer_accepted",
                "orderId" to command.orderId,
                "offerId" to command.offerId
            )

            else -> return
        }

        try {
            functions.getHttpsCallable("notifyOrderEvent")
                .call(payload)
                .addOnFailureListener { error ->
                    Log.e("HGO_OFFER_FCM", "تعذر إرسال إشعار العرض", error)
                }
        } catch (error: Exception) {
            Log.e("HGO_OFFER_FCM", "تعذر استدعاء الإشعار", error)
        }
    }

    /**
     * Maps the command to a notice type and sends it only when four things hold: the order exists
     * in both states, its version rose, it gained events, and the newest event was made by this
     * device. Example: before at version 3 with 4 events, after at version 4 with 5 events and the
     * last actor equal to deviceUid, the call goes out; if another account's event is last, it
     * does not.
     */
    private fun notifyActivityAfterCommit(
        command: Command,
        before: DemoState,
        after: DemoState
    ) {
        val type = when (command) {
            is AdvanceOrder, is ConfirmDelivery, is CancelOrder -> "status"
            is RecordPurchase -> "purchase_recorded"
            is ReportCash -> "cash_reported"
            is ConfirmCash -> "cash_confirmed"
            else -> return
        }

        val successfulOrderId = targetOrderId(command) ?: return
        val previousOrder = before.orders.firstOrNull { it.id == successfulOrderId } ?: return
        val nextOrder = after.orders.firstOrNull { it.id == successfulOrderId } ?: return

        // Notify only when the order moved to a newer version with a new event made by this device.
        if (nextOrder.version <= previousOrder.version) return
        if (nextOrder.events.size <= previousOrder.events.size) return
        val newEvent = nextOrder.events.lastOrNull() ?: return
        if (newEvent.actorId != deviceUid) return

        val payload = mapOf(
            "type" to type,
            "orderId" to successfulOrderId,
            "status" to nextOrder.status.name,
            "version" to nextOrder.version
        )

        try {
            functions.getHttpsCallable("notifyOrderStatus")
                .call(payload)
                .addOnSuccessListener { result ->
                    Log.d("HGO_STATUS_FCM", "نتيجة إشعار الطلب: ${result.data}")
                }
                .addOnFailureListener { error ->
                    Log.e("HGO_STATUS_FCM", "فشل إشعار الطلب بعد حفظ العملية", error)
                }
        } catch (error: Exception) {
            Log.e("HGO_STATUS_FCM", "تعذر استدعاء إشعار الطلب", error)
        }
    }

    /**
     * Takes this customer's order with the newest createdAt as the one just published, rather than
     * the id the server returned, and notifies only while that order is OPEN.
     */
    private fun notifyNewOrderAfterCommit(
        command: Command,
        after: DemoState
    ) {
        if (command !is PublishOrder) return

        val newOrder = after.orders
            .filter { it.customerId == deviceUid }
            .maxByOrNull { it.createdAt }
            ?: return

        if (newOrder.status != OrderStatus.OPEN) return

        try {
            functions.getHttpsCallable("notifyNewOrder")
                .call(mapOf("orderId" to newOrder.id))
                .addOnFailureListener { error ->
                    Log.e("HGO_NEW_ORDER", "تعذر إرسال إشعار الطلب الجديد", error)
                }
        } catch (error: Exception) {
            Log.e("HGO_NEW_ORDER", "تعذر استدعاء الإشعار", error)
        }
    }

    // Runs one delivery command against the cloud functions under the lock, refreshes the state
    // from the server and returns the outcome.
    override suspend fun execute(actor: Actor, command: Command): Outcome = withContext(Dispatchers.Main.immediate) {
        mutex.withLock {
            require(deviceUid.isNotBlank()) { "يجب تسجيل الدخول أولاً" }
            // A command built for a uid other than the signed-in one is rejected before any call.
            require(actor.id == deviceUid) { "هوية العملية لا تطابق الحساب المسجل" }

            // Captured before the call; the notify helpers compare it with the synced state to
            // find what changed.
            val before = mutable.value
            // Each branch calls one callable with the command's operationId and fields, then
            // requires an "orderId" string in the reply and takes "message" as the notice or a
            // fixed default. It then runs a full sync and returns the synced state with the local
            // draft. A reply without an order id throws, so neither the sync nor the notifications
            // run. A command with no branch throws IllegalArgumentException, whose text cloudError
            // shows as it stands.
            val outcome = if (command is PublishOrder) {
                val data = functions.getHttpsCallable("createHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "kind" to command.kind.name,
                    "description" to command.description,
                    "pickupLabel" to command.pickupLabel,
                    "destinationArea" to command.destinationArea,
                    "destinationDetail" to command.destinationDetail,
                    "budget" to command.budget
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "نُشر الطلب وسيظهر للمندوبين المصرح لهم"
                // The draft is cleared, on the device too, only after an order id came back, so a
                // failed publish keeps what the user typed.
                withContext(Dispatchers.IO) { storeDraft(OrderDraft()) }
                localDraft = OrderDraft()
                // The sync runs before the Outcome is built, so the returned state already holds
                // the new order.
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is ReportCash) {
                val data = functions.getHttpsCallable("reportHgoCash").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "سُجل إبلاغ المندوب عن النقد"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is ConfirmCash) {
                val data = functions.getHttpsCallable("confirmHgoCash").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تأكيد المبلغ النقدي"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is RateOrder) {
                val data = functions.getHttpsCallable("rateHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "stars" to command.stars
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُفظ التقييم"
                syncFromServer()
                // Only a customer's rating is passed on to the courier rating policy.
                if (actor.role == Role.CUSTOMER) {
                    // Awaited, so an error from this second call leaves execute with an exception
                    // after the rating call has already returned.
                    functions.getHttpsCallable("applyCourierRatingPolicy").call(mapOf(
                        "orderId" to command.orderId,
                        "stars" to command.stars
                    )).awaitResult()
                }
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is AdvanceOrder) {
                val data = functions.getHttpsCallable("advanceHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "next" to command.next.name
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُدثت الحالة"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is RecordPurchase) {
                val data = functions.getHttpsCallable("recordHgoPurchase").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "amount" to command.amount,
                    "receiptNote" to command.receiptNote
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "حُفظ ثمن الشراء"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is ConfirmDelivery) {
                val data = functions.getHttpsCallable("confirmHgoDelivery").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تأكيد استلام الطلب"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is CancelOrder) {
                val data = functions.getHttpsCallable("cancelHgoOrder").call(mapOf(
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "reason" to command.reason
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "أُلغي الطلب قبل الحركة"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is AcceptOffer) {
                val data = functions.getHttpsCallable("acceptHgoOffer").call(mapOf(
                    "rewardsVersion" to 1,
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "offerId" to command.offerId,
                    "orderVersion" to command.orderVersion
                )).awaitResult().data as? Map<*, *>
                val orderId = data?.get("orderId") as? String ?: throw IllegalStateException("لم يُرجع الخادم رقم الطلب")
                val notice = data?.get("message") as? String ?: "تم تعيين المندوب وتثبيت الاتفاق"
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), orderId, notice)
            } else if (command is SubmitOffer) {
                // The reply is not read: the order id comes from the command and the notice is
                // fixed.
                functions.getHttpsCallable("submitCourierOffer").call(mapOf(
                    "rewardsVersion" to 1,
                    "operationId" to command.operationId,
                    "orderId" to command.orderId,
                    "orderVersion" to command.orderVersion,
                    "deliveryFee" to command.deliveryFee,
                    "estimatedGoods" to command.estimatedGoods,
                    "etaMinutes" to command.etaMinutes
                )).awaitResult()
                syncFromServer()
                Outcome(mutable.value.copy(draft = localDraft), command.orderId, "أُرسل العرض؛ قبوله من المستفيد يعيّنك مباشرة")
            } else throw IllegalArgumentException("هذه العملية غير مربوطة بالخادم")
            // The command is committed: the other side is told about it.
            notifyNewOrderAfterCommit(command, outcome.state)
            // Each helper checks the command type itself and returns early for the others; none
            // waits for its network call, so execute returns without them.
            notifyOfferEventAfterCommit(command, before, outcome.state)
            notifyActivityAfterCommit(command, before, outcome.state)
            outcome
        }
    }

    private fun notifyStatusAfterCommit(command: Command, before: DemoState, after: DemoState) {
        if (command !is AdvanceOrder && command !is ConfirmDelivery && command !is CancelOrder) return
        val orderId = targetOrderId(command) ?: return
        val old = before.orders.firstOrNull { it.id == orderId } ?: return
        val current = after.orders.firstOrNull { it.id == orderId } ?: return
        if (old.status == current.status) return
        val lastEvent = current.events.lastOrNull() ?: return
        if (lastEvent.actorId != deviceUid) return
        val data = mapOf(
            "orderId" to orderId,
            "status" to current.status.name,
            "version" to current.version
        )
        try {
            functions.getHttpsCallable("notifyOrderStatus").call(data)
                .addOnFailureListener { Log.e("HGO_STATUS_FCM", "تعذر إرسال إشعار المرحلة", it) }
        } catch (error: Exception) {
            Log.e("HGO_STATUS_FCM", "تعذر استدعاء الإشعار", error)
        }
    }

    /**
     * Full re-read under the lock; the listeners stay as they are.
     */
    override suspend fun refresh() = withContext(Dispatchers.Main.immediate) {
        mutex.withLock { syncFromServer() }
    }

    /**
     * The draft is written to the device first; if storeDraft throws, localDraft and the flow keep
     * the old draft.
     */
    override suspend fun saveDraft(draft: OrderDraft) = withContext(Dispatchers.Main.immediate) {
        mutex.withLock {
            withContext(Dispatchers.IO) { storeDraft(draft) }
            localDraft = draft
            applyCombined()
        }
    }

    /**
     * Only the signed-in user's own notices can be marked. The function call runs outside the lock
     * and only the inbox reload takes it, so a slow call does not hold up commands.
     */
    override suspend fun markRead(recipient: String) {
        val uid = deviceUid
        require(uid.isNotBlank()) { "يجب تسجيل الدخول أولاً" }
        require(recipient == uid) { "لا يمكن تعديل تنبيهات مستخدم آخر" }
        withContext(Dispatchers.IO) {
            functions.getHttpsCallable("markHgoNotificationsRead").call().awaitResult()
        }
        withContext(Dispatchers.Main.immediate) {
            mutex.withLock {
                liveNotifications = loadNotifications()
                applyCombined()
            }
        }
    }

    // Submit and review operations for partner applications: they validate their input,
    // call the backend functions, then refresh the cached application list under the mutex.
    
    override suspend fun submitPartnerApplication(application: PartnerApplication) {
        // Only a pending application is accepted, and name, phone and area are required for every
        // type.
        if (application.status != ApplicationStatus.PENDING) throw IllegalArgumentException("حالة طلب الانضمام غير صالحة")
        if (application.applicantName.isBlank() || application.phone.isBlank() || application.area.isBlank()) throw IllegalArgumentException("أكمل بيانات طلب الانضمام")
        if (application.type == ApplicationType.COURIER) {
            // A courier also needs consent, a national id that passes
            // CourierApplicationInput.isNationalId, an age of 18 or more (a missing age counts as
            // 0 and fails) and the current join-terms version.
            val valid = application.identityConsent &&
                CourierApplicationInput.isNationalId(application.nationalId) &&
                (application.age ?: 0) >= 18 &&
                application.courierTermsVersion == COURIER_JOIN_TERMS_VERSION
            if (!valid) throw IllegalArgumentException("أدخل الرقم الوطني ووافق على حفظه للمراجعة")
        }
        withContext(Dispatchers.IO) {
            // Courier applications go to the V2 function and every other type to the first one;
            // both get the same field map.
            val functionName = if (application.type == ApplicationType.COURIER) {
                "submitHgoPartnerApplicationV2"
            } else {
                "submitHgoPartnerApplication"
            }
            functions
                .getHttpsCallable(functionName)
                .call(mapOf(
                    "id" to application.id,
                    "type" to application.type.name,
                    "applicantName" to application.applicantName,
                    "nationalId" to application.nationalId,
                    "identityConsent" to application.identityConsent,
                    "age" to application.age,
                    "courierTermsVersion" to application.courierTermsVersion,
                    "phone" to application.phone,
                    "area" to application.area,
                    "storeName" to application.storeName,
                    "merchantCategory" to application.merchantCategory,
                    "sampleProducts" to application.sampleProducts,
                    "vehicle" to application.vehicle
                ))
                .awaitResult()
        }
        withContext(Dispatchers.Main.immediate) {
            mutex.withLock {
                livePartnerApplications = loadPartnerApplications()
                applyCombined()
            }
        }
    }
    
    /**
     * PENDING is refused, so a review always sets a decided status; only the application list is
     * reloaded afterwards.
     */
    override suspend fun reviewPartnerApplication(id: String, status: ApplicationStatus) {
        if (status == ApplicationStatus.PENDING) throw IllegalArgumentException("حالة المراجعة غير صالحة")
        withContext(Dispatchers.IO) {
            functions
                .getHttpsCallable("reviewHgoPartnerApplication")
                .call(mapOf("id" to id, "status" to status.name))
                .awaitResult()
        }
        withContext(Dispatchers.Main.immediate) {
            mutex.withLock {
                livePartnerApplications = loadPartnerApplications()
                applyCombined()
            }
        }
    }

    // Loads the HGO notifications, partner applications and courier debt from the cloud functions
    // and maps each reply to its domain object.
    private suspend fun loadNotifications(): List<InboxItem> {
        val result = functions
            .getHttpsCallable("getHgoNotifications")
            .call()
            .awaitResult()

        // A reply that is not a map throws, which also fails the full sync that called this.
        val root = result.data as? Map<*, *>
            ?: error("بيانات التنبيهات غير صالحة")

        // A missing or non-list "notifications" key yields an empty list, not an error.
        val items = root["notifications"] as? List<*>

        // Lenient per item: entries that are not maps, or that lack a string id or recipientId,
        // are dropped, and the other fields fall back to empty, zero or unread.
        return items.orEmpty().mapNotNull { raw ->
            val item = raw as? Map<*, *> ?: return@mapNotNull null

            InboxItem(
                id = item["id"] as? String ?: return@mapNotNull null,
                recipientId = item["recipientId"] as? String
                    ?: return@mapNotNull null,
                orderId = item["orderId"] as? String ?: "",
                text = item["text"] as? String ?: "",
                time = (item["time"] as? Number)?.toLong() ?: 0L,
                read = item["read"] as? Boolean ?: false,
                type = item["type"] as? String ?: ""
            )
        }
    }

    /**
     * Strict per item, unlike notifications: one bad entry, type, status or id throws and fails
     * the whole load and the full sync around it. A missing status counts as PENDING, while a
     * missing type fails.
     */
    private suspend fun loadPartnerApplications(): List<PartnerApplication> {
        val result = functions
            .getHttpsCallable("getHgoPartnerApplications")
            .call()
            .awaitResult()

        val root = result.data as? Map<*, *>
            ?: error("بيانات طلبات الانضمام غير صالحة")

        val items = root["applications"] as? List<*>

        return items.orEmpty().map { raw ->
            val item = raw as? Map<*, *>
                ?: error("سجل طلب انضمام غير صالح")

            // Type and status are validated before the id.
            val type = try {
                // Catching Throwable turns the IllegalArgumentException from valueOf into an
                // IllegalStateException with its own message; the empty-string fallback makes a
                // missing type fail the same way.
                ApplicationType.valueOf(item["type"] as? String ?: "")
            } catch (_: Throwable) {
                error("نوع طلب الانضمام غير صالح")
            }
            val status = try {
                ApplicationStatus.valueOf(item["status"] as? String ?: "PENDING")
            } catch (_: Throwable) {
                error("حالة طلب الانضمام غير صالحة")
            }

            PartnerApplication(
                id = item["id"] as? String
                    ?: error("معرف طلب الانضمام غير صالح"),
                type = type,
                applicantName = item["applicantName"] as? String ?: "",
                phone = item["phone"] as? String ?: "",
                area = item["area"] as? String ?: "",
                storeName = item["storeName"] as? String ?: "",
                merchantCategory = item["merchantCategory"] as? String ?: "",
                sampleProducts = item["sampleProducts"] as? String ?: "",
                vehicle = item["vehicle"] as? String ?: "",
                submittedAt = (item["submittedAt"] as? Number)?.toLong() ?: 0L,
                status = status,
                nationalId   = item["nationalId"] as? String ?: "",
                age          = (item["age"] as? Number)?.toInt()
            )
        }
    }

    /**
     * The courier id and every amount are required, with numbers narrowed to Long or Int; only the
     * currency has a default. Errors are logged and rethrown, so the caller still sees them.
     */
    suspend fun getHgoCourierDebt(): HgoCourierDebt {
        return try {
            val result = functions
                .getHttpsCallable("getHgoCourierDebt")
                .call()
                .awaitResult()

            val root = result.data as? Map<*, *>
                ?: error("بيانات محفظة المندوب غير صالحة")

            HgoCourierDebt(
                courierId = root["courierId"] as? String
                    ?: error("معرف المندوب غير صالح"),
                currency = root["currency"] as? String ?: "SYP",
                totalCharges = (root["totalCharges"] as? Number
                    ?: error("إجمالي العمولات غير صالح"))
                    .toLong(),
                totalSettled = (root["totalSettled"] as? Number
                    ?: error("إجمالي التسويات غير صالح"))
                    .toLong(),
                debt = (root["debt"] as? Number
                    ?: error("الدين غير صالح"))
                    .toLong(),
                chargeCount = (root["chargeCount"] as? Number
                    ?: error("عدد العمولات غير صالح"))
                    .toInt()
            )
        } catch (exception: Exception) {
            Log.e(
                "HGO_DEBT",
                "فشل جلب دين المندوب",
                exception
            )
            throw exception
        }
    }

    // Suspend calls to the cloud functions for HGO courier commissions and Sham Cash requests,
    // with their error logging.
    // يُرجع قائمة عمولات المندوب غير المسددة

    suspend fun getHgoCourierPendingCommissions(): List<HgoPendingCommission> {
        // A missing item list gives an empty result, but one malformed row, or a row missing its
        // order id or an amount, fails the whole call; currency and status have defaults.
        return try {
            val result = functions
                .getHttpsCallable("getHgoCourierPendingCommissions")
                .call()
                .awaitResult()
            val payload = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات العمولات غير المسددة غير صالحة")
            (payload["items"] as? List<*>).orEmpty().map { item ->
                val row = item as? Map<*, *> ?: throw IllegalStateException("سجل عمولة غير صالح")
                HgoPendingCommission(
                    orderId = row["orderId"] as? String ?: throw IllegalStateException("رقم الطلب غير صالح"),
                    deliveryFee = (row["deliveryFee"] as? Number ?: throw IllegalStateException("أجرة التوصيل غير صالحة")).toLong(),
                    commission = (row["commission"] as? Number ?: throw IllegalStateException("قيمة العمولة غير صالحة")).toLong(),
                    currency = row["currency"] as? String ?: "SYP",
                    status = row["status"] as? String ?: "DUE"
                )
            }
        } catch (e: Exception) {
            Log.e("HGO_PENDING_COMMISSIONS", "فشل جلب العمولات غير المسددة", e)
            throw e
        }
    }



    /**
     * Asks the function for a payment request covering the commission on one order; a reply that
     * is not a map gives an empty map instead of an error.
     */
    suspend fun createHgoCourierShamCashRequest(orderId: String): Map<String, Any?> {
        return try {
            val result = functions
                .getHttpsCallable("createShamCashRequest")
                .call(mapOf("orderId" to orderId, "purpose" to "COURIER_COMMISSION"))
                .awaitResult()
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            Log.e("HGO_SHAM_CREATE", "فشل إنشاء طلب تسديد العمولة عبر Sham Cash", e)
            throw e
        }
    }

    /**
     * Sends the reference of a transfer made for a request id; the reply is passed through as a
     * map, or as an empty map when it is not one.
     */
    suspend fun submitHgoCourierShamCashTransfer(requestId: String, transferReference: String, payerNote: String = ""): Map<String, Any?> {
        return try {
            val result = functions
                .getHttpsCallable("submitShamCashTransfer")
                .call(
                    mapOf(
                        "requestId" to requestId,
                        "transferReference" to transferReference,
                        "payerNote" to payerNote
                    )
                )
                .awaitResult()
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            Log.e("HGO_SHAM_SUBMIT", "فشل إرسال بيانات حوالة Sham Cash", e)
            throw e
        }
    }

    /**
     * Sends the delivery fee as verified for one order and passes the reply through as a map,
     * empty when the reply is not one.
     */
    suspend fun approveHgoCommission(orderId: String, verifiedDeliveryFee: Long): Map<String, Any?> {
        return try {
            val result = functions
                .getHttpsCallable("approveHgoCommission")
                .call(mapOf("orderId" to orderId, "verifiedDeliveryFee" to verifiedDeliveryFee))
                .awaitResult()
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            Log.e("HGO_COMMISSION_APPROVAL", "فشل اعتماد عمولة HGO", e)
            throw e
        }
    }

    // The admin-facing calls that fetch and review sham cash transfers, look up users, unbind courier
    // devices and send admin messages through the cloud functions.
    companion object {
        private const val TAG_ADMIN_SHAM = "HGO_ADMIN_SHAM"
        private const val TAG_SHAM_REVIEW = "HGO_SHAM_REVIEW"
        private const val TAG_ADMIN_SEARCH = "HGO_ADMIN_SEARCH"
        private const val TAG_ADMIN_DEVICE = "HGO_ADMIN_DEVICE"
        private const val TAG_ADMIN_CHAT = "HGO_ADMIN_CHAT"
        private const val AUTH_TAG = "HGO_AUTH_CHECK"
    }

    /**
     * A missing list gives an empty result, but a single entry that is not a map fails the whole
     * call.
     */
    suspend fun getAdminShamCashTransfers(): List<Map<String, Any?>> {
        return try {
            val result = functions
                .getHttpsCallable("getAdminShamCashTransfers")
                .call()
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات حوالات Sham Cash غير صالحة")
            val items = data["items"] as? List<*> ?: emptyList<Any?>()

            items.map { item ->
                item as? Map<String, Any?> ?: error("سجل حوالة غير صالح")
            }
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_SHAM, "فشل جلب حوالات Sham Cash للإدارة", error)
            throw error
        }
    }

    /**
     * decision and adminNote are sent as given, with no check in this method.
     */
    suspend fun reviewHgoShamCashTransfer(
        requestId: String,
        decision: String,
        adminNote: String = ""
    ): Map<String, Any?> {
        return try {
            val result = functions
                .getHttpsCallable("reviewShamCashTransfer")
                .call(
                    mapOf(
                        "requestId" to requestId,
                        "decision" to decision,
                        "adminNote" to adminNote
                    )
                )
                .awaitResult()

            @Suppress("UNCHECKED_CAST")
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (error: Exception) {
            Log.e(TAG_SHAM_REVIEW, "فشل مراجعة حوالة Sham Cash", error)
            throw error
        }
    }

    /**
     * The id is trimmed and uppercased before sending; fields missing from the reply become empty
     * strings, and enabled becomes false.
     */
    suspend fun adminFindUserByHgoId(hgoId: String): Map<String, Any?> {
        return try {
            val result = functions
                .getHttpsCallable("adminFindUserByHgoId")
                .call(mapOf("hgoId" to hgoId.trim().uppercase()))
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات المستخدم غير صالحة")

            mapOf(
                "uid" to (data["uid"] as? String).orEmpty(),
                "hgoId" to (data["hgoId"] as? String).orEmpty(),
                "email" to (data["email"] as? String).orEmpty(),
                "phone" to (data["phone"] as? String).orEmpty(),
                "role" to (data["role"] as? String).orEmpty(),
                "enabled" to ((data["enabled"] as? Boolean) ?: false)
            )
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_SEARCH, "فشل البحث عن المستخدم", error)
            throw error
        }
    }

    /**
     * Returns nothing: success means only that no exception was thrown.
     */
    suspend fun adminUnbindCourierDevice(courierUid: String) {
        try {
            functions
                .getHttpsCallable("adminUnbindCourierDevice")
                .call(mapOf("courierUid" to courierUid))
                .awaitResult()
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_DEVICE, "فشل فك ارتباط جهاز المندوب", error)
            throw error
        }
    }

    /**
     * The text is trimmed before sending, and a reply without a messageId string throws.
     */
    suspend fun adminSendUserMessage(recipientId: String, text: String): String {
        return try {
            val result = functions
                .getHttpsCallable("adminSendUserMessage")
                .call(
                    mapOf(
                        "recipientId" to recipientId,
                        "text" to text.trim()
                    )
                )
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات الإرسال غير صالحة")
            data["messageId"] as? String ?: error("لم يتم إرجاع رقم الرسالة")
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_CHAT, "فشل إرسال رسالة الإدارة", error)
            throw error
        }
    }

    /**
     * Clears only the draft, through saveDraft, so orders and the rest of the state stay as they
     * are.
     */
    override suspend fun reset() = saveDraft(OrderDraft())

    /**
     * closed is set before the listeners are removed, so a callback already queued returns early;
     * the instance stays closed from then on.
     */
    override fun close() {
        closed = true
        clearListeners()
    }

    suspend fun getAdminChatMessages(userId: String): List<Map<String, Any>> = try {
        val currentUser = auth.currentUser
        Log.d(AUTH_TAG, "uid=${currentUser?.uid}, email=${currentUser?.email}")
        // A missing user throws at once; a failed forced refresh below is logged under AUTH_TAG
        // and rethrown before the function is called.
        if (currentUser == null) throw IllegalStateException("لا توجد جلسة Firebase Auth")

        // Force a token refresh to confirm the session before calling the function
        try {
            val tokenResult = currentUser.getIdToken(true).awaitResult()
            val token = tokenResult.token
            Log.d(AUTH_TAG, "tokenAvailable=${!token.isNullOrBlank()}")
        } catch (error: Exception) {
            Log.e(AUTH_TAG, "فشل الحصول على Firebase ID Token", error)
            throw error
        }

        val result = functions.getHttpsCallable("getAdminChatMessages").call(mapOf("userId" to userId)).awaitResult()
        val map = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات المحادثة غير صالحة")
        (map["messages"] as? List<*> ?: emptyList<Any>()).mapNotNull {
            // Entries that are not maps are dropped, and missing fields become empty strings or 0,
            // so every message map has the same six keys.
            val item = it as? Map<*, *> ?: return@mapNotNull null
            mapOf(
                "id" to (item["id"] as? String ?: ""),
                "senderId" to (item["senderId"] as? String ?: ""),
                "recipientId" to (item["recipientId"] as? String ?: ""),
                "senderRole" to (item["senderRole"] as? String ?: ""),
                "text" to (item["text"] as? String ?: ""),
                "createdAt" to ((item["createdAt"] as? Number)?.toLong() ?: 0L)
            )
        }
    } catch (error: Exception) {
        Log.e(TAG_ADMIN_CHAT, "فشل تحميل رسائل الإدارة", error)
        throw error
    }

    /**
     * The text is trimmed, and the reply must carry a messageId string.
     */
    suspend fun replyToAdminMessage(text: String): String = try {
        val result = functions.getHttpsCallable("replyToAdminMessage").call(mapOf("text" to text.trim())).awaitResult()
        val map = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات الرد غير صالحة")
        map["messageId"] as? String
            ?: throw IllegalStateException("لم يتم إرجاع رقم الرسالة")
    } catch (error: Exception) {
        Log.e(TAG_ADMIN_CHAT, "فشل إرسال الرد إلى الإدارة", error)
        throw error
    }

    /**
     * Sends one position for the given order and returns nothing; the failure log names the order
     * id.
     */
    suspend fun updateCourierLocation(orderId: String, latitude: Double, longitude: Double) {
        try {
            functions.getHttpsCallable("updateCourierLocation").call(mapOf(
                "orderId" to orderId,
                "latitude" to latitude,
                "longitude" to longitude
            )).awaitResult()
        } catch (error: Exception) {
            Log.e("HGO_LOCATION", "فشل إرسال موقع المندوب للطلب $orderId", error)
            throw error
        }
    }

    /**
     * Decoded runtime state, paired with the revision that the runtime listener compares against
     * runtimeRevision.
     */
    private data class RuntimeSnapshot(
        val state: DemoState,
        val revision: Long
    )

    /**
     * Kept apart from the order payload; only destinationDetail is used, merged into its order by
     * applyCombined.
     */
    private data class OrderSecret(
        val customerId: String,
        val courierId: String,
        val destinationDetail: String
    )
}
