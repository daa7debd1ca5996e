package com.example.localdelivery.ui

import androidx.compose.runtime.MutableState

/**
 * Same as DeliveryAppHomeRef10: calls home with the two captured state holders.
 */
class DeliveryAppHomeRef8(private val pageName: MutableState<String>, private val selectedId: MutableState<String?>) : () -> Unit {
    override fun invoke() = home(pageName, selectedId)
}
