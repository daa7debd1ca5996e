/*
 * Serializable command to cancel an order, naming the order version it targets and a reason.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class CancelOrder(override val operationId: String, val orderId: String, val orderVersion: Int, val reason: String): Command
