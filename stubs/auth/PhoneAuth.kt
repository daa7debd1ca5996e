// Stand-in for Firebase phone sign-in (not served here): no SMS, the code is written to the log, see README.
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.example.localdelivery.backend.postToMain
import com.example.localdelivery.backend.randomId
import com.google.firebase.FirebaseException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String): Builder = apply { this.phoneNumber = phoneNumber }

        /** No SMS is awaited here, so the timeout and the activity have nothing to bound. */
        fun setTimeout(timeout: Long, unit: TimeUnit): Builder = this

        fun setActivity(activity: Activity): Builder = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder =
            apply { this.callbacks = callbacks }

        fun build(): PhoneAuthOptions =
            PhoneAuthOptions(auth, phoneNumber, checkNotNull(callbacks) { "callbacks must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

object PhoneAuthProvider {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}

        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    class ForceResendingToken internal constructor()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val verificationId = randomId(32)
        val code = String.format(Locale.ROOT, "%06d", Random.nextInt(1_000_000))
        options.auth.codeSent(verificationId, options.phoneNumber, code)
        Log.i("PhoneAuthStandIn", "verification code for ${options.phoneNumber}: $code")
        /**
         * Every number gets a code and only onCodeSent is called, where Firebase reports a
         * malformed number through onVerificationFailed and may call onVerificationCompleted by
         * instant verification or auto-retrieval.
         */
        postToMain { options.callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    @JvmStatic
    fun getCredential(verificationId: String, code: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, code)
}
