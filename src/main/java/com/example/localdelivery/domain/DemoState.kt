/*
 * Holds the whole demo snapshot as one serializable immutable value.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so DemoState() is the empty starting state DemoSeed builds from.
 */
@Serializable
data class DemoState(
    val schemaVersion: Int = 1,
    val orders: List<LocalOrder> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val inbox: List<InboxItem> = emptyList(),
    val settlements: List<Settlement> = emptyList(),
    val commands: List<CommandReceipt> = emptyList(),
    val draft: OrderDraft = OrderDraft(),
    val partnerApplications: List<PartnerApplication> = emptyList(),
)
