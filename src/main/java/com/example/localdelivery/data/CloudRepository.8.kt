package com.example.localdelivery.data

import android.util.Log
import com.example.localdelivery.domain.ApplicationStatus
import com.example.localdelivery.domain.ApplicationType
import com.example.localdelivery.domain.HgoCourierDebt
import com.example.localdelivery.domain.InboxItem
import com.example.localdelivery.domain.PartnerApplication

// Loads the HGO notifications, partner applications and courier debt from the cloud functions
// and maps each reply to its domain object.
class CloudRepository : DeliveryRepository {
    private suspend fun loadNotifications(): List<InboxItem> {
        val result = getFunctions()
            .getHttpsCallable("getHgoNotifications")
            .call()
            .awaitResult()

        val root = result.data as? Map<*, *>
            ?: error("بيانات التنبيهات غير صالحة")

        // A missing or non-list "applications" key yields an empty list, not an error.
        val items = root["notifications"] as? List<*>

        // A malformed entry, or one without a string id or recipientId, is dropped and the rest
        // still load. Other fields fall back to empty, 0 or false.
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

    private suspend fun loadPartnerApplications(): List<PartnerApplication> {
        val result = getFunctions()
            .getHttpsCallable("getHgoPartnerApplications")
            .call()
            .awaitResult()

        val root = result.data as? Map<*, *>
            ?: error("بيانات طلبات الانضمام غير صالحة")

        val items = root["applications"] as? List<*>

        // Unlike notifications, one malformed record fails the whole load with an
        // IllegalStateException, so no partial list is returned.
        return items.orEmpty().map { raw ->
            val item = raw as? Map<*, *>
                ?: error("سجل طلب انضمام غير صالح")

            // Type and status are validated before the id.
            val type = try {
                // A missing type becomes "", which matches no enum constant, so a missing type is
                // rejected like an unknown one.
                ApplicationType.valueOf(item["type"] as? String ?: "")
            } catch (_: Throwable) {
                error("نوع طلب الانضمام غير صالح")
            }
            val status = try {
                // Only a missing status defaults to PENDING. A status that is present but unknown
                // still fails.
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

    suspend fun getHgoCourierDebt(): HgoCourierDebt {
        // This also catches the validation errors raised below, so they are logged too.
        return try {
            val result = getFunctions()
                .getHttpsCallable("getHgoCourierDebt")
                .call()
                .awaitResult()

            val root = result.data as? Map<*, *>
                ?: error("بيانات محفظة المندوب غير صالحة")

            // Currency may default, but every numeric field is required. A fractional number is
            // truncated by toLong, for example 12.7 becomes 12.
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
            // Rethrown so callers still see the failure. Logging does not swallow it.
            throw exception
        }
    }
}
