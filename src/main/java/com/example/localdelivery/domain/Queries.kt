package com.example.localdelivery.domain

object Queries {
    fun feed(state: DemoState, courierId: String, now: Long): List<OrderSummary> {
        // A blank id, or a courier already holding an active agreement, gets an empty feed, so a
        // busy courier is offered nothing new.
        if (courierId.isBlank() || state.orders.any { it.status.active && it.agreement?.courierId == courierId }) {
            return emptyList()
        }
        return state.orders.filter {
            it.status == OrderStatus.OPEN &&
                it.searchExpiresAt > now &&
                // A person may never accept their own request.
                it.customerId != courierId
        }.map { OrderSummary(it.id, it.kind, it.description, it.pickupLabel, it.destinationArea, it.budget, it.searchExpiresAt) }
    }

    fun canRead(order: LocalOrder, actor: Actor): Boolean = when (actor.role) {
        Role.CUSTOMER -> order.customerId == actor.id
        // A courier reads only orders agreed with them, not the open ones shown in the feed.
        Role.COURIER -> order.agreement?.courierId == actor.id
        Role.OPERATIONS -> true
    }

    // A commission is only collected once there is an agreement and the confirmed cash payment
    // matches the order total exactly.
    fun commissionCollected(order: LocalOrder): Long {
        val commission = order.agreement?.commission ?: return 0
        return if (order.total != null && order.payment?.confirmed == order.total) commission else 0
    }

    fun settlementPaid(state: DemoState, orderId: String): Long =
        state.settlements.filter { it.orderId == orderId }.sumOf { it.amount }

    /**
     * Negative when recorded settlements exceed the commission collected.
     */
    fun settlementDue(state: DemoState, order: LocalOrder): Long =
        commissionCollected(order) - settlementPaid(state, order.id)
}
