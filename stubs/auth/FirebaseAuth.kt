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

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /**
     * Accounts and the signed-in user live only in this object and are lost when the process ends,
     * whereas Firebase Auth keeps accounts on its servers and restores the signed-in user at the
     * next start.
     */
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
        // A wrong password fails here with a plain FirebaseAuthException and an empty error code,
        // where Firebase Auth throws its FirebaseAuthInvalidCredentialsException subclass.
        if (user.password != password) throw FirebaseAuthException("كلمة المرور غير صحيحة")
        signIn(user)
    }

    /** No mail leaves here: a line naming the account is written to the log. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = locked {
        Log.i("PasswordResetStandIn", "password reset requested for ${accountByEmail(email).email}")
        null
    }

    fun signInAnonymously(): Task<AuthResult> = locked {
        val user = FirebaseUser(this, randomId(28))
        accounts += user
        signIn(user)
    }

    /** The app signs in with phone credentials only: to the account that owns the number, made on first use. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> = locked {
        val phone = verifiedPhone(credential)
        val user = accounts.firstOrNull { it.phoneNumber == phone }
            ?: FirebaseUser(this, randomId(28)).also { it.phoneNumber = phone; accounts += it }
        sentCodes.remove(credential.verificationId)
        signIn(user)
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

    /**
     * Linking keeps the user's uid and adds the credential's email or phone number. The app links only a
     * user that has neither an email (the sign-up form) nor a phone number (an anonymous user).
     */
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = locked {
        when (credential) {
            is EmailAuthCredential -> setEmail(user, credential.email, credential.password)
            is PhoneAuthCredential -> {
                val phone = verifiedPhone(credential)
                if (accounts.any { it.phoneNumber == phone && it !== user }) {
                    throw FirebaseAuthUserCollisionException("رقم الهاتف مرتبط بحساب آخر", "ERROR_CREDENTIAL_ALREADY_IN_USE")
                }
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
        ?: throw FirebaseAuthException("لا يوجد حساب بهذا البريد الإلكتروني")

    private fun setEmail(user: FirebaseUser, email: String, password: String) {
        val key = emailKey(email)
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(key)) throw FirebaseAuthException("البريد الإلكتروني غير صالح")
        // A short password is refused with a plain FirebaseAuthException, not the
        // FirebaseAuthWeakPasswordException that Firebase Auth throws.
        if (password.length < 6) throw FirebaseAuthException("كلمة المرور يجب أن تكون 6 أحرف على الأقل")
        if (accounts.any { it.email == key }) {
            throw FirebaseAuthUserCollisionException("البريد الإلكتروني مستخدم لحساب آخر", "ERROR_EMAIL_ALREADY_IN_USE")
        }
        user.email = key
        user.password = password
    }

    private fun verifiedPhone(credential: PhoneAuthCredential): String {
        val (phone, code) = sentCodes[credential.verificationId]
            ?: throw FirebaseAuthException("رمز التحقق غير صحيح")
        if (code != credential.smsCode) throw FirebaseAuthException("رمز التحقق غير صحيح")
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
        private val instances = PerApp { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instances.of(FirebaseApp.getInstance())

        internal fun getInstance(app: FirebaseApp): FirebaseAuth = instances.of(app)
    }
}
