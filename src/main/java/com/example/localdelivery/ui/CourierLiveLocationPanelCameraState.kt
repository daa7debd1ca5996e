/*
 * Factory function object that builds a new CameraPositionState on every call.
 */
package com.example.localdelivery.ui

import com.google.maps.android.compose.CameraPositionState

class CourierLiveLocationPanelCameraState : () -> CameraPositionState {
    override fun invoke() = CameraPositionState()
}
