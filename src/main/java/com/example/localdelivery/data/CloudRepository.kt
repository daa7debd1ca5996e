package com.example.localdelivery.data

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Suspends until the task succeeds, fails or is cancelled.
private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> if (continuation.isActive) continuation.resume(result) }
    // The isActive guards skip resuming a continuation that was already cancelled.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    // A cancelled task cancels the waiting coroutine.
    addOnCanceledListener { continuation.cancel() }
}

fun cloudError(error: Throwable, uid: String): String {
    // Walks at most 8 causes, which bounds cyclic or very deep chains.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    val firestore = chain.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
    return when {
        // The first Firestore exception in the chain decides; the uid is appended only for
        // permission denial.
        firestore?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED ->
            "صلاحيات Firebase رفضت العملية. تأكد من نشر قواعد Firestore الجديدة ومن تفعيل الحساب. UID: $uid"
        firestore?.code in listOf(
            FirebaseFirestoreException.Code.UNAVAILABLE,
            FirebaseFirestoreException.Code.DEADLINE_EXCEEDED,
        ) -> "تعذر الاتصال بـ Firebase. تحقق من الإنترنت ثم أعد المحاولة."
        else -> chain.filterIsInstance<IllegalArgumentException>().firstOrNull()?.message
            ?: error.localizedMessage
            ?: "تعذر الاتصال بـ Firebase"
    }
}
