package com.example.localdelivery.data

import android.util.Log

// Excerpt of CloudRepository. This file shows part of the class: the admin-facing
// calls that fetch and review sham cash transfers, look up users, unbind courier
// devices and send admin messages through the cloud functions.
// Members used here and declared elsewhere in the class:
//   private fun getFunctions(): FirebaseFunctions
class CloudRepository : DeliveryRepository {

    companion object {
        private const val TAG_ADMIN_SHAM = "HGO_ADMIN_SHAM"
        private const val TAG_SHAM_REVIEW = "HGO_SHAM_REVIEW"
        private const val TAG_ADMIN_SEARCH = "HGO_ADMIN_SEARCH"
        private const val TAG_ADMIN_DEVICE = "HGO_ADMIN_DEVICE"
        private const val TAG_ADMIN_CHAT = "HGO_ADMIN_CHAT"
    }

    suspend fun getAdminShamCashTransfers(): List<Map<String, Any?>> {
        return try {
            val result = getFunctions()
                .getHttpsCallable("getAdminShamCashTransfers")
                .call()
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات حوالات Sham Cash غير صالحة")
            val items = data["items"] as? List<*> ?: emptyList<Any?>()

            // Each entry must be a map or the whole fetch fails instead of skipping it; the cast
            // does not check key types. A missing "items" list yields an empty result.
            items.map { item ->
                item as? Map<String, Any?> ?: error("سجل حوالة غير صالح")
            }
        } catch (error: Exception) {
            // Every failure, including malformed-response errors raised above, is logged and then
            // rethrown, so callers still receive the exception.
            Log.e(TAG_ADMIN_SHAM, "فشل جلب حوالات Sham Cash للإدارة", error)
            throw error
        }
    }

    suspend fun reviewHgoShamCashTransfer(
        requestId: String,
        decision: String,
        adminNote: String = ""
    ): Map<String, Any?> {
        return try {
            val result = getFunctions()
                .getHttpsCallable("reviewShamCashTransfer")
                .call(
                    mapOf(
                        "requestId" to requestId,
                        "decision" to decision,
                        "adminNote" to adminNote
                    )
                )
                .awaitResult()

            // Unlike the other calls, a non-map response is not an error here and returns an empty
            // map.
            @Suppress("UNCHECKED_CAST")
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (error: Exception) {
            Log.e(TAG_SHAM_REVIEW, "فشل مراجعة حوالة Sham Cash", error)
            throw error
        }
    }

    suspend fun adminFindUserByHgoId(hgoId: String): Map<String, Any?> {
        return try {
            // The id is trimmed and uppercased before sending, so " ab12 " is looked up as "AB12".
            val result = getFunctions()
                .getHttpsCallable("adminFindUserByHgoId")
                .call(mapOf("hgoId" to hgoId.trim().uppercase()))
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات المستخدم غير صالحة")

            // Missing or non-string fields become "" and a missing "enabled" becomes false, so
            // callers cannot tell absent values from empty ones.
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
     * Nothing is returned. Completing without an exception is the only sign of success.
     */
    suspend fun adminUnbindCourierDevice(courierUid: String) {
        try {
            getFunctions()
                .getHttpsCallable("adminUnbindCourierDevice")
                .call(mapOf("courierUid" to courierUid))
                .awaitResult()
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_DEVICE, "فشل فك ارتباط جهاز المندوب", error)
            throw error
        }
    }

    suspend fun adminSendUserMessage(recipientId: String, text: String): String {
        return try {
            val result = getFunctions()
                .getHttpsCallable("adminSendUserMessage")
                .call(
                    mapOf(
                        "recipientId" to recipientId,
                        "text" to text.trim()
                    )
                )
                .awaitResult()

            val data = result.data as? Map<*, *> ?: error("بيانات الإرسال غير صالحة")
            // A successful call without a string "messageId" is still treated as a failure.
            data["messageId"] as? String ?: error("لم يتم إرجاع رقم الرسالة")
        } catch (error: Exception) {
            Log.e(TAG_ADMIN_CHAT, "فشل إرسال رسالة الإدارة", error)
            throw error
        }
    }
}
