/*
 * Serializable record of one accepted offer: courier, fee, goods estimate and commission as Long
 * amounts, ETA, acceptance time.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class Agreement(
    val offerId: String,
    val courierId: String,
    val deliveryFee: Long,
    val estimatedGoods: Long,
    val commission: Long,
    val etaMinutes: Int,
    val acceptedAt: Long,
    val currency: String = "DEMO",
)
