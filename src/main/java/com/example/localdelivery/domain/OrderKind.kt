/*
 * Serializable enum of the two kinds an order can be: purchase or transport.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OrderKind { PURCHASE, TRANSPORT }
