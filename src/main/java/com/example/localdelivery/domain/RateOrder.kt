/*
 * Serializable command carrying a star rating for one order.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class RateOrder(override val operationId: String, val orderId: String, val stars: Int) : Command
