package com.example.localdelivery

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] on the main thread, as the app's callers do, letting the main looper and IO threads work until it ends. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> drive(block: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
    val deadline = System.currentTimeMillis() + 10_000
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
    return result.getCompleted()
}

/** The stand-ins answer at once; this lets their posted callbacks run and returns the result. */
fun <T> Task<T>.value(): T {
    shadowOf(Looper.getMainLooper()).idle()
    check(isComplete) { "task not complete" }
    return if (isSuccessful) result else throw exception!!
}

/** AndroidViewModelFactory keeps the first Application it saw; Robolectric makes one per test. */
fun forgetApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Each test gets a fresh default FirebaseApp, so the stand-ins' stores start empty. */
@RunWith(RobolectricTestRunner::class)
abstract class FirebaseTest {
    val context = RuntimeEnvironment.getApplication()
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    @Before fun startFirebase() {
        forgetApplication()
        FirebaseApp.initializeApp(context)
    }
    @After fun stopFirebase() { FirebaseApp.getInstance().delete() }

    fun call(name: String, data: Any? = null): Map<*, *>? =
        FirebaseFunctions.getInstance("us-central1").getHttpsCallable(name).call(data).value().data as? Map<*, *>

    /** Creates (or signs in to) an account with a profile: the way EmailAuthGate does it. */
    fun signUp(email: String, accountType: String = "CUSTOMER", phone: String = "0912345678"): String {
        auth.signOut()
        auth.createUserWithEmailAndPassword(email, "secret1").value()
        call("acceptHgoTerms", mapOf("phone" to phone, "accountType" to accountType))
        return auth.currentUser!!.uid
    }

    fun signIn(email: String): String {
        auth.signOut()
        auth.signInWithEmailAndPassword(email, "secret1").value()
        return auth.currentUser!!.uid
    }
}
