/*
 * Back action that calls home with the shared pageName and selectedId states.
 */
package com.example.localdelivery.ui

import androidx.compose.runtime.MutableState

class DeliveryAppOrderBack(private val pageName: MutableState<String>, private val selectedId: MutableState<String?>) : () -> Unit {
    override fun invoke() = home(pageName, selectedId)
}
