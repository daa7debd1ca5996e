package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

// سجل مدفوعات المندوب
@Serializable
data class HgoCourierPayout(
    val id: String,
    val orderId: String,
    val courierId: String,
    val deliveryFee: Long,
    val platformCommission: Long,
    val courierAmount: Long,
    val currency: String = "SYP",
    val status: PayoutStatus = PayoutStatus.PENDING,
    val paidAt: Long? = null
)
