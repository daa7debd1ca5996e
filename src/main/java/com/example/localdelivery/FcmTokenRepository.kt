/*
 * Stores this device's FCM token in Firestore under the signed-in user's uid. syncCurrentToken
 * fetches the current token asynchronously and passes it to saveToken. The messaging service also
 * calls saveToken directly when the token is refreshed. Both methods do nothing for the "demo-hgo"
 * project, and saveToken also stops when no one is signed in or the token is blank. Outcomes are
 * only logged.
 */
package com.example.localdelivery

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenRepository {
    private const val TAG = "FCM_TOKEN"

    /**
     * Looked up on each access, not cached.
     */
    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    fun syncCurrentToken() {
        val projectId = FirebaseApp.getInstance().options.projectId
        if (projectId == "demo-hgo") return

        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> saveToken(token) }
            .addOnFailureListener { error ->
                Log.e(TAG, "تعذر الحصول على FCM Token", error)
            }
    }

    fun saveToken(token: String) {
        val projectId = FirebaseApp.getInstance().options.projectId
        if (projectId == "demo-hgo") return

        val uid = auth.currentUser?.uid ?: return
        if (token.isBlank()) return

        // There is one document per uid, and set overwrites it, so each account keeps only the
        // latest token.
        db.collection("fcmTokens")
            .document(uid)
            .set(
                hashMapOf(
                    "token" to token,
                    "platform" to "android",
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            )
            .addOnSuccessListener {
                Log.d(TAG, "تم حفظ FCM Token للحساب $uid")
            }
            .addOnFailureListener { error ->
                Log.e(TAG, "تعذر حفظ FCM Token", error)
            }
    }
}
