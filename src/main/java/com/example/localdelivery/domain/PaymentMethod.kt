/*
 * Serializable enum of three payment methods: cash, electronic wallet and bank card.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod { CASH, ELECTRONIC_WALLET, BANK_CARD }
