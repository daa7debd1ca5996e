/*
 * Serializable command recording a purchase amount and receipt note against a specific order
 * version.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class RecordPurchase(
    override val operationId: String,
    val orderId: String,
    val orderVersion: Int,
    val amount: Long,
    val receiptNote: String,
) : Command
