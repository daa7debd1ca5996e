/*
 * Serializable command with an offer on an order at a given version: fee, estimated goods amount
 * and ETA minutes.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class SubmitOffer(
    override val operationId: String,
    val orderId: String,
    val orderVersion: Int,
    val deliveryFee: Long,
    val estimatedGoods: Long,
    val etaMinutes: Int,
) : Command
