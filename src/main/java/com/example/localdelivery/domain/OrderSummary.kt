/*
 * Plain data class with an order's id, kind, description, places, budget and expiry; unlike the
 * enums, it is not marked serializable.
 */
package com.example.localdelivery.domain

data class OrderSummary(
    val id: String,
    val kind: OrderKind,
    val description: String,
    val pickupLabel: String,
    val destinationArea: String,
    val budget: Long,
    val expiresAt: Long
)
