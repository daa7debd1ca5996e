/*
 * Serializable enum of five payment statuses: pending, verifying, paid, failed and refunded.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentStatus { PENDING, VERIFYING, PAID, FAILED, REFUNDED }
