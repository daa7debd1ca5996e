// Stand-in for Firebase Auth (not served here): in-memory accounts, see README.
package com.google.firebase.auth

import android.util.Log
import com.example.localdelivery.backend.PerApp
import com.example.localdelivery.backend.answer
import com.example.localdelivery.backend.postToMain
import com.example.localdelivery.backend.randomId
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor(private val projectId: String?) {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = mutableListOf<FirebaseUser>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    /** Verification id -> (phone number, code sent). */
    private val sentCodes = mutableMapOf<String, Pair<String, String>>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = locked {
        val user = FirebaseUser(this, randomId(28))
        setEmail(user, email, password)
        accounts += user
        signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = locked {
        val user = accountByEmail(email)
        if (user.password != password) throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "كلمة المرور غير صحيحة")
        signIn(user)
    }

    /** No mail leaves here: the link is written to the log. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = locked {
        val user = accountByEmail(email)
        Log.i(
            "PasswordResetStandIn",
            "password reset link for ${user.email}: https://$projectId.firebaseapp.com/__/auth/action?mode=resetPassword&oobCode=${randomId(28)}",
        )
        null
    }

    fun signInAnonymously(): Task<AuthResult> = locked {
        val user = FirebaseUser(this, randomId(28))
        accounts += user
        signIn(user)
    }

    /** A phone credential signs in to the account that owns the number, made on first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = locked {
        when (credential) {
            is EmailAuthCredential -> {
                val user = accountByEmail(credential.email)
                if (user.password != credential.password) throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "كلمة المرور غير صحيحة")
                signIn(user)
            }
            is PhoneAuthCredential -> {
                val phone = verifiedPhone(credential)
                val user = accounts.firstOrNull { it.phoneNumber == phone }
                    ?: FirebaseUser(this, randomId(28)).also { it.phoneNumber = phone; accounts += it }
                sentCodes.remove(credential.verificationId)
                signIn(user)
            }
        }
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        postToMain { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** Linking keeps the user's uid and adds the credential's email or phone number. */
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = locked {
        when (credential) {
            is EmailAuthCredential -> {
                if (user.email != null) throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "الحساب مرتبط ببريد إلكتروني مسبقاً")
                setEmail(user, credential.email, credential.password)
            }
            is PhoneAuthCredential -> {
                val phone = verifiedPhone(credential)
                if (accounts.any { it.phoneNumber == phone && it !== user }) {
                    throw FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "رقم الهاتف مرتبط بحساب آخر")
                }
                if (user.phoneNumber != null) throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "الحساب مرتبط برقم هاتف مسبقاً")
                user.phoneNumber = phone
                sentCodes.remove(credential.verificationId)
            }
        }
        if (user === currentUser) notifyListeners()
        AuthResult(user)
    }

    internal fun codeSent(verificationId: String, phoneNumber: String, code: String) = synchronized(this) {
        sentCodes[verificationId] = phoneNumber to code
    }

    private fun <T> locked(block: () -> T): Task<T> = answer { synchronized(this) { block() } }

    private fun emailKey(email: String) = email.trim().lowercase(Locale.ROOT)

    private fun accountByEmail(email: String) = accounts.firstOrNull { it.email == emailKey(email) }
        ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "لا يوجد حساب بهذا البريد الإلكتروني")

    private fun setEmail(user: FirebaseUser, email: String, password: String) {
        val key = emailKey(email)
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(key)) throw FirebaseAuthException("ERROR_INVALID_EMAIL", "البريد الإلكتروني غير صالح")
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "كلمة المرور يجب أن تكون 6 أحرف على الأقل")
        if (accounts.any { it.email == key }) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "البريد الإلكتروني مستخدم لحساب آخر")
        }
        user.email = key
        user.password = password
    }

    private fun verifiedPhone(credential: PhoneAuthCredential): String {
        val (phone, code) = sentCodes[credential.verificationId]
            ?: throw FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "رمز التحقق غير صحيح")
        if (code != credential.smsCode) throw FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "رمز التحقق غير صحيح")
        return phone
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    private fun notifyListeners() {
        listeners.forEach { listener -> postToMain { if (listener in listeners) listener.onAuthStateChanged(this) } }
    }

    companion object {
        private val instances = PerApp { FirebaseAuth(it.options.projectId) }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.of(FirebaseApp.getInstance())

        internal fun getInstance(app: FirebaseApp): FirebaseAuth = instances.of(app)
    }
}
