/*
 * Pairs an order id with a notification type string.
 */
package com.example.localdelivery

data class HgoNotificationTarget(
    val orderId: String,
    val type: String
)
