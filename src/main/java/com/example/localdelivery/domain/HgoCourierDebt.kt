package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * Courier debt summary.
 */
@Serializable
data class HgoCourierDebt(
    val courierId: String,
    val currency: String = "SYP",
    val totalCharges: Long,
    val totalSettled: Long,
    val debt: Long,
    val chargeCount: Int,
)
