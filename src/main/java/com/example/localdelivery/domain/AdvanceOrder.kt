/*
 * Serializable Command holding an order id, order version, a target OrderStatus in next, and the
 * operationId that Command declares.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceOrder(
    override val operationId: String,
    val orderId: String,
    val orderVersion: Int,
    val next: OrderStatus
) : Command
