// Stand-in for Firebase App Check (not served here): a provider factory can be installed; nothing to check here.
package com.google.firebase.appcheck

import com.example.localdelivery.backend.PerApp
import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    /** No request is checked here, so nothing keeps the factory. */
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {}

    companion object {
        private val instances = PerApp { FirebaseAppCheck() }

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instances.of(FirebaseApp.getInstance())
    }
}
