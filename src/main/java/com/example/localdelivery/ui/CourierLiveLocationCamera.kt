package com.example.localdelivery.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun courierLiveLocationCamera(cameraPositionState: CameraPositionState, courierPosition: LatLng) {
    // The map is not laid out yet until it has a projection; skip the animation then.
    cameraPositionState.projection ?: return
    // newLatLngZoom always sets zoom 16, so every position update resets any zoom the user chose.
    cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(courierPosition, 16f))
}
