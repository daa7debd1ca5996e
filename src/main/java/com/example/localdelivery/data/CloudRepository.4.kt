package com.example.localdelivery.data

import android.util.Log
import com.example.localdelivery.domain.AcceptOffer
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmCash
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.OrderStatus
import com.example.localdelivery.domain.PublishOrder
import com.example.localdelivery.domain.RateOrder
import com.example.localdelivery.domain.RecordPurchase
import com.example.localdelivery.domain.ReportCash
import com.example.localdelivery.domain.SubmitOffer
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudRepository : DeliveryRepository {
    private val mutex = Mutex()
    private val problem = MutableStateFlow<String?>(null)

    private var runtimeState: DemoState? = null
    private var runtimeRevision = 0L
    private var legacyOrders: List<LocalOrder> = emptyList()
    private var localDraft: OrderDraft? = null
    private var currentRole = ""
    private var closed = false
    private var runtimeListener: ListenerRegistration? = null

    private fun attachListeners() {
        // Removing the old registrations first keeps repeated loads from stacking duplicate
        // listeners.
        clearListeners()

        runtimeListener = runtimeDocument.addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
            if (closed) return@addSnapshotListener
            if (error != null) {
                problem.value = error.cloudError(deviceUid)
                return@addSnapshotListener
            }
            // Optimistic local snapshots are skipped, so only state that the server has
            // acknowledged, or that comes from the cache, reaches runtimeState.
            if (snapshot == null || snapshot.metadata.hasPendingWrites()) return@addSnapshotListener
            try {
                val decoded = decodeRuntime(snapshot)
                // Older revisions are dropped (current 7, snapshot 6 is ignored). An equal
                // revision is still applied, so a cache snapshot followed by the server copy of
                // the same revision both pass.
                if (decoded.revision >= runtimeRevision) {
                    runtimeRevision = decoded.revision
                    runtimeState = decoded.state
                    applyCombined()
                }
                // Only a server snapshot clears the error, so a cached copy cannot hide a failure
                // that is still there.
                if (!snapshot.metadata.isFromCache) problem.value = null
            } catch (e: Exception) {
                problem.value = e.cloudError(deviceUid)
            }
        }

        // Any role other than these three gets only the runtime listener.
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
     * Runs on the main thread, where snapshot callbacks also run by default, so these plain fields
     * are not written from two threads.
     */
    override suspend fun load() = withContext(Dispatchers.Main.immediate) {
        mutex.withLock {
            problem.value = null
            val draft = withContext(Dispatchers.IO) { readLocalDraft(this@CloudRepository) }
            localDraft = draft
            // Throws IllegalArgumentException, so load stops before the role, archive or listeners
            // are touched.
            if (auth.currentUser == null) require(false) { "سجل الدخول إلى الحساب أولاً" }
            loadAccountRole()
            loadLegacyArchive()
            syncFromServer()
            // closed may have been set while the steps above were suspended. In that case no
            // listeners are attached.
            if (!closed) attachListeners()
        }
    }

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

    private fun notifyOfferEventAfterCommit(
        command: Command,
        before: DemoState,
        after: DemoState
    ) {
        val payload = when (command) {
            is SubmitOffer -> {
                val previousOfferIds = before.offers.map { it.id }.toSet()
                // The new offer is the one on this order, by this device, whose id was absent
                // before. If there is none, nothing is sent.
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

        // The command is already committed, so a failed notification is only logged and never
        // undoes it. The catch covers exceptions thrown synchronously before the task starts.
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
        // This relies on the newest event being appended last to events.
        val newEvent = nextOrder.events.lastOrNull() ?: return
        // Changes made by other devices are not re-notified from here.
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

    private fun notifyNewOrderAfterCommit(
        command: Command,
        after: DemoState
    ) {
        if (command !is PublishOrder) return

        // The published order is taken to be this customer's newest by createdAt. It is announced
        // only if it is still OPEN.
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

}
