/*
 * Holds one serializable message addressed to a recipient about an order; it starts unread by
 * default.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class InboxItem(
    val id: String,
    val recipientId: String,
    val orderId: String,
    val text: String,
    val time: Long,
    val read: Boolean = false,
    val type: String = ""
)
