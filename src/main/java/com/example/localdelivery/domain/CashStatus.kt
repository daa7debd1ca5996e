/*
 * Four serializable cash states; a new CashPayment starts in DUE by default.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CashStatus { DUE, REPORTED, PARTIAL, CONFIRMED }
