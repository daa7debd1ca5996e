/*
 * Sends an admin reply through the repository, then confirms it, runs the caller's callback and
 * reloads the admin chat, in that order; a failure is shown as a message instead.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

// ===================================
// مرسل ردود الإدارة
// ===================================

/**
 * مرسل ردود الإدارة
 */
class AdminReplySender(
    private val repository: CloudRepository,
    private val cleanText: String,
    private val model: AppViewModel,
    private val onSent: () -> Unit
) {

    suspend fun send() {
        try {
            repository.replyToAdminMessage(cleanText)
            model.messages.emit("تم إرسال الرد")
            onSent()
            model.loadAdminChat()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            model.messages.emit(model.errorText(e))
        } finally {
            // This is in finally, so the sending flag resets even on cancellation.
            model.adminReplySending = false
        }
    }
}
