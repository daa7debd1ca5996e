/*
 * Shows a checkbox bound to the caller's accepted flag, beside a button that opens a dialog with
 * the participation terms. The checkbox passes each toggle straight to onAccepted. In the dialog,
 * Accept reports true and then closes it, while Cancel or dismissing only closes it. The caller
 * owns the acceptance state; only the dialog's visibility is kept here.
 */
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
    // Dialog visibility survives recomposition through remember, but returns to false once this
    // composable leaves the composition.
    var showDialog by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checking or unchecking the box calls onAccepted directly, so acceptance does not go
        // through the dialog.
        Checkbox(checked = accepted, onCheckedChange = onAccepted)
        // The label is a button that takes the remaining row width, so tapping the text opens the
        // terms instead of toggling the box.
        TextButton(
            onClick = { showDialog = true },
            modifier = Modifier.weight(1f),
        ) {
            Text("I agree to the courier participation terms")
        }
    }

    if (showDialog) {
        // Accept calls onAccepted(true) before hiding the dialog and never sends false, so
        // clearing acceptance is done only with the checkbox.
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

/**
 * The text of the courier participation agreement, version COURIER_JOIN_TERMS_VERSION.
 */
const val COURIER_PARTICIPATION_TERMS: String =
    "1. You are at least 18 years old and the details you give are true.\n" +
        "2. Your full name, phone, area, age and national ID number are stored for the admins' review " +
        "of your application and are not shown to customers.\n" +
        "3. Your courier account works on one device; the admins can change it on request.\n" +
        "4. You offer a delivery fee and a time for each order; once a customer accepts, the agreement is fixed.\n" +
        "5. You buy goods only within the customer's ceiling and record the real price with its receipt.\n" +
        "6. Customers pay in cash on delivery; you report the cash you received.\n" +
        "7. HGO's commission on each delivery fee is paid to the admins' Sham Cash account.\n" +
        "8. While an order runs, your position is shared with its customer when you turn sharing on.\n" +
        "9. Repeated low ratings can suspend your account for a time."
