package com.example.localdelivery.data

import com.example.localdelivery.domain.HgoPendingCommission

// Suspend calls to the cloud functions for HGO courier commissions and Sham Cash requests,
// with their error logging.
class CloudRepository : DeliveryRepository {
    // يُرجع قائمة عمولات المندوب غير المسددة

    suspend fun getHgoCourierPendingCommissions(): List<HgoPendingCommission> {
        return try {
            val result = getFunctions()
                .getHttpsCallable("getHgoCourierPendingCommissions")
                .call()
                .awaitResult()
            // A non-map payload throws, but a missing "items" list yields an empty result. A
            // single malformed row fails the whole call.
            val payload = result.data as? Map<*, *> ?: throw IllegalStateException("بيانات العمولات غير المسددة غير صالحة")
            (payload["items"] as? List<*>).orEmpty().map { item ->
                val row = item as? Map<*, *> ?: throw IllegalStateException("سجل عمولة غير صالح")
                // orderId, deliveryFee and commission are required, while currency and status fall
                // back to "SYP" and "DUE". Number.toLong() truncates, so 1500.7 becomes 1500.
                com.example.localdelivery.domain.HgoPendingCommission(
                    orderId = row["orderId"] as? String ?: throw IllegalStateException("رقم الطلب غير صالح"),
                    deliveryFee = (row["deliveryFee"] as? Number ?: throw IllegalStateException("أجرة التوصيل غير صالحة")).toLong(),
                    commission = (row["commission"] as? Number ?: throw IllegalStateException("قيمة العمولة غير صالحة")).toLong(),
                    currency = row["currency"] as? String ?: "SYP",
                    status = row["status"] as? String ?: "DUE"
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("HGO_PENDING_COMMISSIONS", "فشل جلب العمولات غير المسددة", e)
            // The exception is rethrown after logging, so callers see both network and parsing
            // failures. Coroutine cancellation is an Exception too, so it is logged here as well.
            throw e
        }
    }



    suspend fun createHgoCourierShamCashRequest(orderId: String): Map<String, Any?> {
        return try {
            val result = getFunctions()
                .getHttpsCallable("createShamCashRequest")
                .call(mapOf("orderId" to orderId, "purpose" to "COURIER_COMMISSION"))
                .awaitResult()
            // A non-map response becomes an empty map instead of an error, unlike the
            // pending-commissions parse.
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            android.util.Log.e("HGO_SHAM_CREATE", "فشل إنشاء طلب تسديد العمولة عبر Sham Cash", e)
            throw e
        }
    }

    /**
     * payerNote is always sent, as an empty string when omitted.
     */
    suspend fun submitHgoCourierShamCashTransfer(requestId: String, transferReference: String, payerNote: String = ""): Map<String, Any?> {
        return try {
            val result = getFunctions()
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
            android.util.Log.e("HGO_SHAM_SUBMIT", "فشل إرسال بيانات حوالة Sham Cash", e)
            throw e
        }
    }

    suspend fun approveHgoCommission(orderId: String, verifiedDeliveryFee: Long): Map<String, Any?> {
        return try {
            val result = getFunctions()
                .getHttpsCallable("approveHgoCommission")
                .call(mapOf("orderId" to orderId, "verifiedDeliveryFee" to verifiedDeliveryFee))
                .awaitResult()
            result.data as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            android.util.Log.e("HGO_COMMISSION_APPROVAL", "فشل اعتماد عمولة HGO", e)
            throw e
        }
    }

}
