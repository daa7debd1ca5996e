package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/** Serializable draft of an order; every field falls back to its default when absent. */
@Serializable
data class OrderDraft(
    val kind: OrderKind = OrderKind.TRANSPORT,
    val description: String = "",
    val pickupLabel: String = "",
    val destinationArea: String = "",
    val destinationDetail: String = "",
    val budgetText: String = "",
)
