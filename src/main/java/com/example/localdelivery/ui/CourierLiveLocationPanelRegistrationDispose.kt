/*
 * Compose effect cleanup that removes the held Firestore listener registration, so no further
 * snapshot callbacks arrive after disposal.
 */
package com.example.localdelivery.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class CourierLiveLocationPanelRegistrationDispose(private val registration: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        registration.remove()
    }
}
