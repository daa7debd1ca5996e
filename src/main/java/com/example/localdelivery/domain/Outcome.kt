/*
 * Data class pairing a DemoState with an order id and a message.
 */
package com.example.localdelivery.domain

data class Outcome(val state: DemoState, val orderId: String, val message: String)
