/*
 * Serializable command reporting a cash amount against a specific order version.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReportCash(
    override val operationId: String,
    val orderId: String,
    val orderVersion: Int,
    val amount: Long,
) : Command
