package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

/**
 * The customer's view of the courier's position, as the courier shares it for this order.
 */
@Composable
fun CourierLiveLocationPanel(orderId: String) {
    var position by remember(orderId) { mutableStateOf<LatLng?>(null) }
    val cameraPositionState = remember(calculation = CourierLiveLocationPanelCameraState())
    DisposableEffect(orderId) {
        val registration = FirebaseFirestore.getInstance()
            .collection("courierLocations")
            .document(orderId)
            .addSnapshotListener { snapshot, _ ->
                val latitude = snapshot?.getDouble("latitude")
                val longitude = snapshot?.getDouble("longitude")
                if (latitude != null && longitude != null) position = LatLng(latitude, longitude)
            }
        CourierLiveLocationPanelRegistrationDispose(registration)
    }
    LaunchedEffect(position) {
        position?.let { courierLiveLocationCamera(cameraPositionState, it) }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("موقع المندوب المباشر", style = MaterialTheme.typography.titleMedium)
            val current = position
            if (current == null) {
                Text("لم يشارك المندوب موقعه بعد.")
            } else {
                GoogleMap(modifier = Modifier.fillMaxWidth().height(220.dp), cameraPositionState = cameraPositionState) {
                    Marker(state = MarkerState(position = current), title = "المندوب")
                }
            }
        }
    }
}
