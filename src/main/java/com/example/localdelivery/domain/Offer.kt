/*
 * A serializable offer from one courier for one order, tied to an order version, starting ACTIVE
 * with rewards version zero.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class Offer(
    val id: String,
    val orderId: String,
    val courierId: String,
    val orderVersion: Int,
    val deliveryFee: Long,
    val estimatedGoods: Long,
    val etaMinutes: Int,
    val expiresAt: Long,
    val status: OfferStatus = OfferStatus.ACTIVE,
    val rewardsVersion: Int = 0,

)
