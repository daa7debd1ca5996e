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

/** The screens show the message; the app reads an error code only to recognise a collision. */
open class FirebaseAuthException(message: String, val errorCode: String = "") : FirebaseException(message)

class FirebaseAuthUserCollisionException(message: String, errorCode: String) : FirebaseAuthException(message, errorCode)
