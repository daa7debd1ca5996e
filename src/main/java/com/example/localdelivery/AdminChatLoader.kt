/*
 * Fetches one user's admin chat from the repository and stores it on the view model as typed
 * messages; failures are emitted to the model's message stream, and the loading flag is cleared on
 * every exit.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

// ===================================
// محمل محادثة الإدارة
// ===================================

/**
 * محمل محادثة الإدارة
 */
class AdminChatLoader(
    private val repository: CloudRepository,
    private val userId: String,
    private val model: AppViewModel
) {

    suspend fun load() {
        try {
            val data = repository.getAdminChatMessages(userId)
            // A missing or mistyped field becomes an empty string, and createdAt becomes 0 unless
            // it is any Number, so an Int 5 yields 5L.
            model.adminChatMessages = data.map { row ->
                AppViewModel.AdminChatMessage(
                    id = row["id"] as? String ?: "",
                    senderId = row["senderId"] as? String ?: "",
                    recipientId = row["recipientId"] as? String ?: "",
                    senderRole = row["senderRole"] as? String ?: "",
                    text = row["text"] as? String ?: "",
                    createdAt = (row["createdAt"] as? Number)?.toLong() ?: 0L
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            model.messages.emit(model.errorText(e))
        } finally {
            model.adminChatLoading = false
        }
    }
}
