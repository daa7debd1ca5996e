// Stand-in for Firebase Auth's user (not served here): an in-memory account, see README.
package com.google.firebase.auth

import com.example.localdelivery.backend.answer
import com.example.localdelivery.backend.randomId
import com.google.android.gms.tasks.Task

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    var email: String? = null
        internal set
    var phoneNumber: String? = null
        internal set
    internal var password: String? = null

    /** Made by signInAnonymously and not linked to an email or phone number yet. */
    val isAnonymous: Boolean
        get() = email == null && phoneNumber == null

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(this, credential)

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = answer {
        GetTokenResult("$uid.${System.currentTimeMillis()}.${randomId(32)}")
    }
}
