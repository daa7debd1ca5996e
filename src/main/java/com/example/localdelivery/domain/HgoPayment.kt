package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * Represents a payment attempt linked to a specific order.
 */
@Serializable
data class HgoPayment(
    val id: String,
    val orderId: String,
    val customerId: String,
    val courierId: String,
    val method: PaymentMethod,
    val amount: Long,
    val currency: String = "SYP",
    val status: PaymentStatus = PaymentStatus.PENDING,
    val providerReference: String? = null,
    val createdAt: Long,
    val verifiedAt: Long? = null
)
