/*
 * Reads and writes the messages subcollection under an order's chat document in Firestore, and
 * triggers a server notification after each successful write. listen attaches a live query ordered
 * by createdAt and turns each snapshot into message objects, reporting errors as text. The caller
 * owns the returned registration and must remove it to stop updates. send checks the signed-in
 * user and the text, then writes a new document with a server timestamp and reports success. Only
 * after that does it call the notifyChatMessage callable, whose outcome is just logged.
 */
package com.example.localdelivery.data

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions

class OrderChatRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val functions: FirebaseFunctions =
        FirebaseFunctions.getInstance("us-central1")
) {
    fun listen(
        orderId: String,
        onMessages: (List<OrderChatMessage>) -> Unit,
        onError: (String) -> Unit
    ): ListenerRegistration {
        // Each snapshot carries the full ordered result, not only changes, so every onMessages
        // call replaces the caller's whole list.
        return db.collection("orderChats")
            .document(orderId)
            .collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    onError(error.message ?: "تعذر تحميل المحادثة")
                    // Returning here keeps onMessages from running with a missing snapshot after
                    // an error.
                    return@addSnapshotListener
                }
                onMessages(
                    snapshot?.documents.orEmpty().mapNotNull { doc ->
                        val senderId = doc.getString("senderId") ?: return@mapNotNull null
                        val text = doc.getString("text") ?: return@mapNotNull null
                        OrderChatMessage(
                            id = doc.id,
                            senderId = senderId,
                            text = text,
                            createdAt = doc.getTimestamp("createdAt")
                        )
                    }
                )
            }
    }

    fun send(orderId: String, text: String, onResult: (Result<Unit>) -> Unit) {
        val uid = auth.currentUser?.uid
        // A missing or blank uid fails at once, before any network call.
        if (uid.isNullOrBlank()) {
            onResult(Result.failure(IllegalStateException("يجب تسجيل الدخول أولاً")))
            return
        }
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            onResult(Result.failure(IllegalArgumentException("اكتب رسالة أولاً")))
            return
        }
        // Length is checked after trimming, so 1000 characters of content wrapped in extra spaces
        // still passes.
        if (trimmed.length > 1000) {
            onResult(Result.failure(IllegalArgumentException("الرسالة طويلة جداً")))
            return
        }
        // Calling document() with no argument creates a random id locally, so the id is known
        // before the write and can be passed to the function.
        val messageDocument = db.collection("orderChats")
            .document(orderId)
            .collection("messages")
            .document()
        messageDocument
            .set(
                mapOf(
                    "senderId" to uid,
                    "text" to trimmed,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnSuccessListener {
                // Success is reported before the notification call, so a failed notification never
                // turns a stored message into an error for the caller.
                onResult(Result.success(Unit))

                functions
                    .getHttpsCallable("notifyChatMessage")
                    .call(
                        hashMapOf(
                            "orderId" to orderId,
                            "messageId" to messageDocument.id
                        )
                    )
                    .addOnSuccessListener {
                        Log.d("HGO_CHAT_FCM", "تم تنفيذ طلب إشعار المحادثة")
                    }
                    .addOnFailureListener {
                        Log.e("HGO_CHAT_FCM", "تعذر إرسال إشعار المحادثة", it)
                    }
            }
            .addOnFailureListener { onResult(Result.failure(it)) }
    }
}
