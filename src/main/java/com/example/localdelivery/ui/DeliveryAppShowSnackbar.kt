/*
 * Must run in a coroutine, since showSnackbar suspends until the snackbar closes.
 */
package com.example.localdelivery.ui

import androidx.compose.material3.SnackbarHostState

suspend fun deliveryAppShowSnackbar(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
