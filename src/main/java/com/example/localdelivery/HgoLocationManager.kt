package com.example.localdelivery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Follows the device's GPS position while the courier shares it, passing each fix to [onLocation].
 */
class HgoLocationManager(
    private val context: Context,
    private val onLocation: (latitude: Double, longitude: Double) -> Unit,
) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listener = LocationListener { onLocation(it.latitude, it.longitude) }
    private var tracking = false

    /**
     * Returns false, and starts nothing, without the fine-location permission.
     */
    fun startTracking(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (!tracking) {
            // A fix at most every 10 seconds or 20 metres.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 20f, listener, Looper.getMainLooper())
            tracking = true
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onLocation(it.latitude, it.longitude) }
        }
        return true
    }

    fun stopTracking() {
        if (tracking) {
            manager.removeUpdates(listener)
            tracking = false
        }
    }
}
