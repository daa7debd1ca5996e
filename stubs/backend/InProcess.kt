// Shared by the Firebase stand-ins (no Firebase class): one instance per FirebaseApp, answers as completed Tasks.
package com.example.localdelivery.backend

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * One instance per FirebaseApp, found by identity: FirebaseApp equals by name (and a deleted app
 * throws from equals), so a WeakHashMap would give a new default app the deleted one's stores.
 * Apps are held weakly, so an instance keeps only what it needs of its app, never the app.
 */
internal class PerApp<T : Any>(private val create: (FirebaseApp) -> T) {
    private val instances = mutableListOf<Pair<WeakReference<FirebaseApp>, T>>()

    @Synchronized
    fun of(app: FirebaseApp): T {
        instances.removeAll { it.first.get() == null }
        instances.firstOrNull { it.first.get() === app }?.let { return it.second }
        return create(app).also { instances += WeakReference(app) to it }
    }
}

/** The in-process server answers at once: the task is complete when it is returned. */
internal fun <T> answer(block: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    try {
        source.setResult(block())
    } catch (e: Exception) {
        source.setException(e)
    }
    return source.task
}

internal fun postToMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

internal fun randomId(length: Int): String = (1..length).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }.joinToString("")
