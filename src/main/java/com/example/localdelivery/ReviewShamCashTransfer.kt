/*
 * Submits an admin verify-or-reject decision on a cash transfer request, announces the result,
 * then reloads the admin transfer list into view-model state. The reload runs only after the
 * review call succeeds; any failure skips it and emits an error instead, while busy is cleared in
 * every outcome.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.reviewShamCashTransferAndRefresh(
    cloud: CloudRepository,
    requestId: String,
    decision: String,
    adminNote: String
) {
    try {
        cloud.reviewHgoShamCashTransfer(requestId, decision, adminNote)
        // Any decision other than exactly "VERIFY" is announced with the rejection message.
        messages.emit(if (decision == "VERIFY") "تم اعتماد الحوالة وتسويتها" else "تم رفض الحوالة")
        val rows = cloud.getAdminShamCashTransfers()
        // Missing or mistyped fields fall back to empty strings, zero or "SYP", so a malformed row
        // cannot abort the whole list.
        adminShamCashTransfers = rows.map { row ->
            AdminShamCashTransfer(
                requestId = row["requestId"] as? String ?: "",
                orderId = row["orderId"] as? String ?: "",
                courierId = row["courierId"] as? String ?: "",
                courierHgoId = row["courierHgoId"] as? String ?: "",
                amount = (row["amount"] as? Number)?.toLong() ?: 0L,
                currency = row["currency"] as? String ?: "SYP",
                transferReference = row["transferReference"] as? String ?: "",
                payerNote = row["payerNote"] as? String ?: "",
                status = row["status"] as? String ?: "",
                submittedAt = (row["submittedAt"] as? Number)?.toLong() ?: 0L
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        messages.emit(errorText(e))
    } finally {
        busy = false
    }
}
