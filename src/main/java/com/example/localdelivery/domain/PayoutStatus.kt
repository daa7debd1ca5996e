/*
 * Serializable enum of five payout statuses; unlike payments, it has READY and PROCESSING but no
 * refunded state.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PayoutStatus { PENDING, READY, PROCESSING, PAID, FAILED }
