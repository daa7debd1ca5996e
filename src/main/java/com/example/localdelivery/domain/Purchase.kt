package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * A recorded purchase: its amount, a receipt note and the time it was recorded.
 */
@Serializable
data class Purchase(
    val amount: Long,
    val receiptNote: String,
    val recordedAt: Long
)
