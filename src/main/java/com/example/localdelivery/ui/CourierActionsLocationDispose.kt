/*
 * Implements a Compose effect cleanup that stops tracking on the held location manager once the
 * effect leaves composition.
 */
package com.example.localdelivery.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.localdelivery.HgoLocationManager

class CourierActionsLocationDispose(private val locationManager: HgoLocationManager) : DisposableEffectResult {
    override fun dispose() {
        locationManager.stopTracking()
    }
}
