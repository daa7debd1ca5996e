package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * The command announcing a new order.
 *
 * All fields are required when deserialized.
 */
@Serializable
data class PublishOrder(
    override val operationId: String,
    val kind: OrderKind,
    // Free-text description of the order.
    val description: String,
    val pickupLabel: String,
    val destinationArea: String,
    val destinationDetail: String,
    val budget: Long
) : Command
