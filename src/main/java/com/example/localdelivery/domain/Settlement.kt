/*
 * Serializable record of an amount posted for one order and courier, with reference and actor.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class Settlement(
    val id: String,
    val orderId: String,
    val courierId: String,
    val amount: Long,
    val reference: String,
    val postedAt: Long,
    val actorId: String,
)
