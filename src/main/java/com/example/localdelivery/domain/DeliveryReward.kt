/*
 * Serializable record of a campaign's delivery subsidy held for one order, starting with status
 * RESERVED.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryReward(
    val campaignId: String,
    val orderId: String,
    val deliverySubsidy: Long,
    val reservedAt: Long,
    val status: String = "RESERVED",
)
