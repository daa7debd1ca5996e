package com.example.localdelivery.data

import android.util.Log
import com.example.localdelivery.domain.AdvanceOrder
import com.example.localdelivery.domain.CancelOrder
import com.example.localdelivery.domain.Command
import com.example.localdelivery.domain.ConfirmDelivery
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.InboxItem
import com.example.localdelivery.domain.OrderDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Part 5 of 10 of CloudRepository. This part covers the status notification sent after a commit,
 * and the refresh, draft saving and mark-read operations.
 *
 * Members declared in other parts and used here:
 * private val functions: FirebaseFunctions
 * val deviceUid: String
 * private fun applyCombined()
 * private suspend fun syncFromServer()
 * private fun targetOrderId(command: Command): String?
 * private suspend fun loadNotifications(): List<InboxItem>
 */
class CloudRepository : DeliveryRepository {
    private val mutex = Mutex()
    private var liveNotifications: List<InboxItem> = emptyList()
    private var localDraft: OrderDraft? = null

    private fun notifyStatusAfterCommit(command: Command, before: DemoState, after: DemoState) {
        if (command !is AdvanceOrder && command !is ConfirmDelivery && command !is CancelOrder) return
        val orderId = targetOrderId(command) ?: return
        val old = before.orders.firstOrNull { it.id == orderId } ?: return
        val current = after.orders.firstOrNull { it.id == orderId } ?: return
        // A commit that leaves the status unchanged sends nothing.
        if (old.status == current.status) return
        val lastEvent = current.events.lastOrNull() ?: return
        // Only the device that wrote the latest event sends the notification, so other devices
        // applying the same commit never send it again.
        if (lastEvent.actorId != deviceUid) return
        val data = mapOf(
            "orderId" to orderId,
            "status" to current.status.name,
            "version" to current.version
        )
        // The notification does not block the caller: a failure is only logged and never undoes or
        // fails the commit.
        try {
            functions.getHttpsCallable("notifyOrderStatus").call(data)
                .addOnFailureListener { Log.e("HGO_STATUS_FCM", "تعذر إرسال إشعار المرحلة", it) }
        } catch (error: Exception) {
            Log.e("HGO_STATUS_FCM", "تعذر استدعاء الإشعار", error)
        }
    }

    override suspend fun refresh() = withContext(Dispatchers.Main.immediate) {
        mutex.withLock { syncFromServer() }
    }

    override suspend fun saveDraft(draft: OrderDraft) = withContext(Dispatchers.Main.immediate) {
        mutex.withLock {
            // The draft is stored before local state changes, so if storing throws, localDraft and
            // the combined view stay as they were.
            withContext(Dispatchers.IO) { saveDraftStep(this@CloudRepository, draft) }
            localDraft = draft
            applyCombined()
        }
    }

    override suspend fun markRead(recipient: String) {
        val uid = deviceUid
        // Both checks throw IllegalArgumentException before any server call.
        require(uid.isNotBlank()) { "يجب تسجيل الدخول أولاً" }
        require(recipient == uid) { "لا يمكن تعديل تنبيهات مستخدم آخر" }
        // The server call runs outside the mutex, so waiting on the network does not block other
        // repository operations.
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

}
