package com.example.localdelivery.ui

import androidx.compose.runtime.MutableState

/**
 * Same as DeliveryAppOrderBack: calls home with the two captured state holders.
 */
class DeliveryAppNewOrderBack(private val pageName: MutableState<String>, private val selectedId: MutableState<String?>) : () -> Unit {
    override fun invoke() = home(pageName, selectedId)
}
