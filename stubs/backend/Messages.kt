// Stand-in for the project's Cloud Functions (not served here): inbox and admin-chat callables, see README.
package com.example.localdelivery.backend

import com.example.localdelivery.domain.InboxItem
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.util.UUID

internal val messageCallables: Map<String, Callable> = mapOf(
    "getHgoNotifications" to { c, _ ->
        c.profile()
        mapOf("notifications" to loadState().inbox.filter { it.recipientId == c.uid }.map {
            mapOf("id" to it.id, "recipientId" to it.recipientId, "orderId" to it.orderId, "text" to it.text,
                "time" to it.time, "read" to it.read, "type" to it.type)
        })
    },
    "markHgoNotificationsRead" to { c, _ ->
        c.profile()
        val state = loadState()
        saveState(state, state.copy(inbox = state.inbox.map { if (it.recipientId == c.uid) it.copy(read = true) else it }), c.uid)
        emptyMap<String, Any>()
    },
    "adminSendUserMessage" to { c, data ->
        c.requireAdmin()
        val recipientId = data.text("recipientId")
        val text = messageText(data)
        if (users().document(recipientId).read() == null) throw refuse(Code.NOT_FOUND, "المستخدم غير موجود")
        val messageId = storeMessage(recipientId, c.uid, recipientId, "admin", text)
        val state = loadState()
        val notice = InboxItem(UUID.randomUUID().toString(), recipientId, "", "رسالة جديدة من إدارة HGO", System.currentTimeMillis(), type = "admin_message")
        saveState(state, state.copy(inbox = state.inbox + notice), c.uid)
        mapOf("messageId" to messageId)
    },
    "replyToAdminMessage" to { c, data ->
        if (c.user.read() == null) throw refuse(Code.NOT_FOUND, "ملف الحساب غير موجود")
        mapOf("messageId" to storeMessage(c.uid, c.uid, "", "user", messageText(data)))
    },
    "getAdminChatMessages" to { c, data ->
        // An admin reads the chat with userId; anyone else reads their own.
        val userId = if (c.role() == "admin") data.text("userId").ifBlank { c.uid } else c.uid
        val messages = collection("adminMessages").whereEqualTo("userId", userId).orderBy("seq").get().result.documents
        mapOf("messages" to messages.map {
            mapOf("id" to it.id, "senderId" to it.getString("senderId"), "recipientId" to it.getString("recipientId"),
                "senderRole" to it.getString("senderRole"), "text" to it.getString("text"), "createdAt" to it.getLong("createdAt"))
        })
    },
)

private fun messageText(data: Map<*, *>): String {
    val text = data.text("text").trim()
    if (text.isBlank()) throw refuse(Code.INVALID_ARGUMENT, "اكتب الرسالة أولاً")
    if (text.length > 1000) throw refuse(Code.INVALID_ARGUMENT, "الرسالة طويلة جداً")
    return text
}

/** adminMessages holds each user's chat with the admins (userId is the user's side); seq keeps their order. */
private fun storeMessage(userId: String, senderId: String, recipientId: String, senderRole: String, text: String): String {
    val message = collection("adminMessages").document()
    message.set(mapOf(
        "userId" to userId,
        "senderId" to senderId,
        "recipientId" to recipientId,
        "senderRole" to senderRole,
        "text" to text,
        "createdAt" to System.currentTimeMillis(),
        "seq" to nextCount("adminMessages"),
    ))
    return message.id
}
