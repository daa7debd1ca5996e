/*
 * Wraps openReceiptCamera as a no-argument function object, so it can be passed wherever a () ->
 * Unit is expected; each call forwards the stored context, both launchers, the order and the two
 * state holders.
 */
package com.example.localdelivery.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.localdelivery.domain.LocalOrder

class CourierActionsOpenReceiptCamera(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val order: LocalOrder,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val capturedReceiptUri: MutableState<Uri?>,
    private val cameraMessage: MutableState<String>,
) : () -> Unit {
    /**
     * The MutableState holders are shared with the caller, so anything openReceiptCamera writes to
     * them is seen there.
     */
    override fun invoke() = openReceiptCamera(context, cameraPermissionLauncher, order, cameraLauncher, capturedReceiptUri, cameraMessage)
}
