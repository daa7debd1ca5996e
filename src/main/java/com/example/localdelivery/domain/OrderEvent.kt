/*
 * Serializable record of one order status change, with its actor, time and note.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class OrderEvent(
    val status: OrderStatus,
    val actorId: String,
    val time: Long,
    val note: String
)
