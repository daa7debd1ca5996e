/*
 * Function object that passes an assigned order's id to select, together with the shared
 * selectedId and pageName states.
 */
package com.example.localdelivery.ui

import androidx.compose.runtime.MutableState

class DeliveryAppOpenAssignedOrder(private val selectedId: MutableState<String?>, private val pageName: MutableState<String>) : (String) -> Unit {
    override fun invoke(id: String) = select(selectedId, pageName, id)
}
