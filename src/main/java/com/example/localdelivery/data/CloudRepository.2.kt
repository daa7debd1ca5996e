package com.example.localdelivery.data

import android.content.Context
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.InboxItem
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.PartnerApplication
import com.example.localdelivery.domain.StateCodec
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import java.util.Locale

class CloudRepository(context: Context) : DeliveryRepository {
    private val auth by lazy { FirebaseAuth.getInstance() }
    private val db by lazy { FirebaseFirestore.getInstance() }
    private val functions by lazy { FirebaseFunctions.getInstance("us-central1") }
    private val runtimeDocument by lazy { db.collection("deliveryRuntime").document("pilot-v2") }
    private val legacyDocument by lazy { db.collection("deliverySandboxes").document("pilot-v1") }
    private val ordersCollection by lazy { db.collection("orders") }
    private val secretsCollection by lazy { db.collection("orderSecrets") }
    internal val preferences = context.getSharedPreferences("cloud-draft-v2", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(DemoState())

    override val state: StateFlow<DemoState> = mutable

    private val problem = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = problem

    /**
     * This is empty while no user is signed in.
     */
    val deviceUid: String
        get() = auth.currentUser?.uid.orEmpty()

    private var runtimeListener: ListenerRegistration? = null
    private val orderListeners = mutableListOf<ListenerRegistration>()
    private val secretListeners = mutableListOf<ListenerRegistration>()
    private val orderBuckets = LinkedHashMap<String, Map<String, LocalOrder>>()
    private val secretBuckets = LinkedHashMap<String, Map<String, OrderSecret>>()
    private var runtimeState = DemoState()
    private var runtimeRevision = -1L
    private var legacyOrders = emptyList<LocalOrder>()
    private var liveOrders = emptyList<LocalOrder>()
    private var orderSecrets = emptyMap<String, OrderSecret>()
    private var livePartnerApplications = emptyList<PartnerApplication>()
    private var liveNotifications = emptyList<InboxItem>()
    private var localDraft = OrderDraft()
    private var currentRole = ""
    private var closed = false

    private fun decodeRuntime(snapshot: DocumentSnapshot): RuntimeSnapshot {
        if (!snapshot.exists()) return RuntimeSnapshot(DemoState(), 0)
        val encoded = snapshot.getString("payload") ?: error("بيانات runtime غير صالحة")
        // Orders and the local draft are never taken from the shared runtime document. A missing
        // document yields an empty state at revision 0.
        return RuntimeSnapshot(StateCodec.decode(encoded).copy(orders = emptyList(), localDraft = OrderDraft()), snapshot.getLong("revision") ?: 0L)
    }

    private fun runtimeFields(state: DemoState, nextRevision: Long): Map<String, Any> {
        val sharedState = state.copy(orders = emptyList(), localDraft = OrderDraft())
        val encoded = StateCodec.encode(sharedState)
        // The encoded UTF-8 payload must stay under 700,000 bytes, which leaves headroom below
        // Firestore's 1 MiB document limit for the other fields. Larger states throw here instead
        // of failing at write time.
        require(encoded.toByteArray(Charsets.UTF_8).size < 700_000) { "بيانات runtime أصبحت كبيرة؛ يلزم فصل المزيد من المجموعات" }
        return mapOf("payload" to encoded, "revision" to nextRevision, "updatedAt" to FieldValue.serverTimestamp(), "updatedBy" to deviceUid)
    }

    /**
     * The public order payload never carries destinationDetail. That value is written only through
     * secretFields into orderSecrets.
     */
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

    private fun decodeOrder(snapshot: DocumentSnapshot): LocalOrder {
        val encoded = snapshot.getString("payload") ?: error("طلب سحابي غير صالح")
        return StateCodec.json.decodeFromString(LocalOrder.serializer(), encoded)
    }

    private fun decodeSecret(snapshot: DocumentSnapshot) = OrderSecret(
        customerId = snapshot.getString("customerId").orEmpty(),
        courierId = snapshot.getString("courierId").orEmpty(),
        destinationDetail = snapshot.getString("destinationDetail").orEmpty(),
    )

    /**
     * Legacy orders go in first and live orders with the same id replace them. A replaced entry
     * keeps its legacy position because the linked map keeps first-insertion order.
     */
    private fun applyCombined() {
        // Once closed, late listener callbacks no longer publish state.
        if (closed) return
        val privateOrders = liveOrders.map { order ->
            val detail = orderSecrets[order.id]?.destinationDetail.orEmpty()
            // The public payload has a blank detail, so the secret's detail is merged back in only
            // when it is non-blank.
            if (detail.isBlank()) order else order.copy(destinationDetail = detail)
        }
        val byId = linkedMapOf<String, LocalOrder>()
        legacyOrders.forEach { byId[it.id] = it }
        privateOrders.forEach { byId[it.id] = it }
        mutable.value = runtimeState.copy(
            orders = byId.values.toList(),
            localDraft = localDraft,
            partnerApplications = livePartnerApplications,
            notifications = liveNotifications
        )
    }

    private suspend fun loadAccountRole() {
        val uid = deviceUid
        require(uid.isNotBlank()) { "يجب تسجيل الدخول أولاً" }
        val accountSnapshot = db.collection("users").document(uid).get().awaitResult()
        require(accountSnapshot.exists()) { "ملف الحساب غير موجود" }
        // Only an explicit true enables the account; a missing or null field counts as disabled.
        require(accountSnapshot.getBoolean("enabled") == true) { "هذا الحساب غير مفعل" }
        // Locale.ROOT keeps lowercasing independent of the device locale, so a stored role like
        // "ADMIN" still matches.
        currentRole = accountSnapshot.getString("role")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        require(currentRole in setOf("customer", "courier", "admin")) { "نوع الحساب غير صالح" }
    }

    private suspend fun loadLegacyArchive() {
        // Every failure here, whether the read fails, the document is missing or the payload
        // cannot be decoded, leaves an empty legacy list instead of throwing.
        val snapshot = try { legacyDocument.get().awaitResult() } catch (e: Exception) { null }
        legacyOrders = if (snapshot == null || !snapshot.exists()) emptyList() else try {
            snapshot.getString("payload")?.takeIf { it.isNotBlank() }?.let { StateCodec.decode(it).orders }.orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

}
