/*
 * Immutable record of one transfer request tied to an order and courier, with its amount,
 * reference and status.
 */
package com.example.localdelivery

data class AdminShamCashTransfer(
    val requestId: String,
    val orderId: String,
    val courierId: String,
    val courierHgoId: String,
    val amount: Long,
    val currency: String,
    val transferReference: String,
    val payerNote: String,
    val status: String,
    val submittedAt: Long
)
