/*
 * Serializable enum of the ten order statuses; three of them mark an order as no longer active.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    OPEN,
    ASSIGNED,
    TO_PICKUP,
    AT_PICKUP,
    PICKED_UP,
    IN_DELIVERY,
    DELIVERED,
    COMPLETED,
    EXPIRED,
    CANCELLED;

    /**
     * COMPLETED, EXPIRED and CANCELLED give false, and the other seven statuses give true.
     */
    val active: Boolean get() = this !in setOf(COMPLETED, EXPIRED, CANCELLED)
}
