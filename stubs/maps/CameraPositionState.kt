// Stand-in for Maps Compose's camera state (not served here): no map renderer, see README.
package com.google.maps.android.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)) {
    var position by mutableStateOf(position)

    /** No map ever lays out here, so there is never a projection. */
    val projection: Projection?
        get() = null

    /** A plain box has no camera to move. */
    suspend fun animate(update: CameraUpdate, durationMs: Int = Int.MAX_VALUE) {}
}
