package com.example.localdelivery.data

import android.util.Log
import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft

class CloudRepository : DeliveryRepository {
    private var closed = false

    companion object {
        private const val TAG = "HGO_ADMIN_CHAT"
        private const val AUTH_TAG = "HGO_AUTH_CHECK"
    }

    override suspend fun reset() = saveDraft(OrderDraft())

    override fun close() {
        closed = true
        clearListeners()
    }

    /**
     * Every failure is logged and then rethrown, so callers still receive the original exception.
     */
    suspend fun getAdminChatMessages(userId: String): List<Map<String, Any>> = try {
        val currentUser = getAuth().currentUser
        Log.d(AUTH_TAG, "uid=${currentUser?.uid}, email=${currentUser?.email}")
        // Fails before any network call when nobody is signed in.
        if (currentUser == null) throw IllegalStateException("لا توجد جلسة Firebase Auth")

        // Force a token refresh to confirm the session before calling the function
        try {
            val tokenResult = awaitResult(currentUser.getIdToken(true))
            val token = tokenResult.token
            // Only whether a token exists is logged, never the token itself.
            Log.d(AUTH_TAG, "tokenAvailable=${!token.isNullOrBlank()}")
        } catch (error: Exception) {
            Log.e(AUTH_TAG, "فشل الحصول على Firebase ID Token", error)
            throw error
        }

        val result = awaitResult(getFunctions().getHttpsCallable("getAdminChatMessages").call(mapOf("userId" to userId)))
        val map = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات المحادثة غير صالحة")
        (map["messages"] as? List<*> ?: emptyList<Any>()).mapNotNull {
            // Entries that are not maps are dropped; missing or wrongly typed fields become "" and
            // createdAt becomes 0L, so every returned map has all six keys.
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
        Log.e(TAG, "فشل تحميل رسائل الإدارة", error)
        throw error
    }

    suspend fun replyToAdminMessage(text: String): String = try {
        // The text is trimmed before sending, so "  hi " goes out as "hi".
        val result = awaitResult(getFunctions().getHttpsCallable("replyToAdminMessage").call(mapOf("text" to text.trim())))
        val map = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات الرد غير صالحة")
        // A response without a string messageId counts as a failure.
        map["messageId"] as? String
            ?: throw IllegalStateException("لم يتم إرجاع رقم الرسالة")
    } catch (error: Exception) {
        Log.e(TAG, "فشل إرسال الرد إلى الإدارة", error)
        throw error
    }

    suspend fun updateCourierLocation(orderId: String, latitude: Double, longitude: Double) {
        try {
            awaitResult(getFunctions().getHttpsCallable("updateCourierLocation").call(mapOf(
                "orderId" to orderId,
                "latitude" to latitude,
                "longitude" to longitude
            )))
        } catch (error: Exception) {
            Log.e("HGO_LOCATION", "فشل إرسال موقع المندوب للطلب $orderId", error)
            throw error
        }
    }

    private data class RuntimeSnapshot(
        val state: DemoState,
        val revision: Long
    )

    private data class OrderSecret(
        val customerId: String,
        val courierId: String,
        val destinationDetail: String
    )

}
