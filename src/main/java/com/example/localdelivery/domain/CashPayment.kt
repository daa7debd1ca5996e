/*
 * Serializable cash amounts for an order; reported and confirmed start at zero, status at DUE.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class CashPayment(val expected: Long, val reported: Long = 0, val confirmed: Long = 0, val status: CashStatus = CashStatus.DUE)
