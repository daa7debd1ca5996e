/*
 * Serializable Command naming an order, one of its offers, an order version and the operationId
 * that Command declares.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class AcceptOffer(
    override val operationId: String,
    val orderId: String,
    val offerId: String,
    val orderVersion: Int
) : Command
