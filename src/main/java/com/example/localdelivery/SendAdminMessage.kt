/*
 * Sends an admin text message to one user, then confirms it and runs onSent; onSent runs only when
 * sending succeeds, and the sending flag is reset in every outcome.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.sendAdminMessageAndNotify(
    cloud: CloudRepository,
    recipientId: String,
    cleanText: String,
    onSent: () -> Unit
) {
    try {
        cloud.adminSendUserMessage(recipientId, cleanText)
        messages.emit("تم إرسال الرسالة")
        onSent()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        messages.emit(errorText(e))
    } finally {
        adminMessageSending = false
    }
}
