// Stand-in for Maps Compose's camera state (not served here): no map renderer, see README.
package com.google.maps.android.compose

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.Projection

class CameraPositionState {
    /** No map ever lays out here, so there is never a projection. */
    val projection: Projection?
        get() = null

    /** A plain box has no camera to move. */
    suspend fun animate(update: CameraUpdate) {}
}
