/*
 * Serializable order record whose derived total combines the goods amount, the agreed delivery fee
 * and any reward subsidy.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * A new order defaults to OPEN at version 1, with no agreement, purchase, payment, ratings, reward
 * or events.
 */
@Serializable
data class LocalOrder(
    val id: String,
    val customerId: String,
    val kind: OrderKind,
    val description: String,
    val pickupLabel: String,
    val destinationArea: String,
    val destinationDetail: String,
    val budget: Long,
    val createdAt: Long,
    val searchExpiresAt: Long,
    val status: OrderStatus = OrderStatus.OPEN,
    val version: Int = 1,
    val agreement: Agreement? = null,
    val purchase: Purchase? = null,
    val payment: CashPayment? = null,
    val customerRating: Int? = null,
    val courierRating: Int? = null,
    val events: List<OrderEvent> = emptyList(),
    val reward: DeliveryReward? = null
) {
    // Transport orders carry no goods; otherwise unknown until a purchase is recorded.
    val goodsAmount: Long?
        get() = if (kind == OrderKind.TRANSPORT) 0L else purchase?.amount

    /**
     * Null while the goods amount is unknown; a missing fee or subsidy counts as zero, so goods
     * 500, fee 150 and subsidy 50 give 600.
     */
    val total: Long?
        get() = goodsAmount?.plus(agreement?.deliveryFee ?: 0L)
            ?.minus(reward?.deliverySubsidy ?: 0L)
}
