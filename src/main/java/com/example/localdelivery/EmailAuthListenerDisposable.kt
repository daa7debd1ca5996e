/*
 * Compose effect result that detaches a Firebase auth state listener when the effect is disposed.
 */
package com.example.localdelivery

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

class EmailAuthListenerDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}
