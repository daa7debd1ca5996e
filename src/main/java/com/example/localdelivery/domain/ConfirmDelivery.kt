/*
 * Serializable command to confirm delivery of one specific order version.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDelivery(
    override val operationId: String,
    val orderId: String,
    val orderVersion: Int,
) : Command
