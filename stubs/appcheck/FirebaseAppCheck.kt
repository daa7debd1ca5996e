// Stand-in for Firebase App Check (not served here): records the installed provider factory; nothing to check here.
package com.google.firebase.appcheck

import com.example.localdelivery.backend.PerApp
import com.google.firebase.FirebaseApp

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    internal var providerFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instances = PerApp { FirebaseAppCheck() }

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instances.of(FirebaseApp.getInstance())
    }
}
