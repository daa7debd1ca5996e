// Stand-in for Firebase Auth's credentials and errors (not served here): see README.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

sealed class AuthCredential

class EmailAuthCredential internal constructor(internal val email: String, internal val password: String) : AuthCredential()

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
