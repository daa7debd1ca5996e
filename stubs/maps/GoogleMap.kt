// Stand-in for Maps Compose's map and markers (not served here): a plain bordered box with the coordinates, see README.
package com.google.maps.android.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position by mutableStateOf(position)
}

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState,
    content: @Composable () -> Unit = {},
) {
    // The camera state is ignored and no map is drawn, unlike Maps Compose, which renders a map
    // that follows that camera.
    Box(modifier.border(1.dp, Color.Gray).padding(8.dp)) {
        content()
    }
}

@Composable
fun Marker(state: MarkerState, title: String? = null) {
    val coordinates = String.format(Locale.ROOT, "%.5f, %.5f", state.position.latitude, state.position.longitude)
    Text(listOfNotNull(title, coordinates).joinToString("\n"))
}
