/*
 * Immutable serializable record of one ledger amount, tied to an order, payment and account.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * Decoding input that has no currency field gives the default "SYP".
 */
@Serializable
data class HgoLedgerEntry(
    val id: String,
    val orderId: String,
    val paymentId: String,
    val accountId: String,
    val amount: Long,
    val currency: String = "SYP",
    val type: String,
    val createdAt: Long
)
