package com.example.localdelivery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun CourierJoinTerms(
    accepted: Boolean,
    onAccepted: (Boolean) -> Unit,
) {
    // Only dialog visibility is local. Acceptance is owned by the caller through accepted and
    // onAccepted.
    var showDialog by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ticking or unticking the box skips the dialog and reports either value directly.
        Checkbox(checked = accepted, onCheckedChange = onAccepted)
        TextButton(
            onClick = { showDialog = true },
            modifier = Modifier.weight(1f),
        ) {
            Text("I agree to the courier participation terms")
        }
    }

    // Only Accept reports true. Cancel or dismissing the dialog closes it and leaves acceptance
    // unchanged.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Courier Participation Agreement") },
            text = { Text(COURIER_PARTICIPATION_TERMS) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onAccepted(true)
                        showDialog = false
                    },
                ) { Text("Accept") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            },
        )
    }
}
