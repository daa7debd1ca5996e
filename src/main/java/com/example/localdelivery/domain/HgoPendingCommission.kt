package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * عمولة مستحقة على طلب.
 */
@Serializable
data class HgoPendingCommission(
    val orderId: String,
    val deliveryFee: Long,
    val commission: Long,
    val currency: String = "SYP",
    val status: String = "DUE",
)
