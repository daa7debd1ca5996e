/*
 * Serializable record tying an actor's operation and fingerprint to an order id and message text.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class CommandReceipt(val actorId:String,val operationId:String,val fingerprint:String,val orderId:String,val message:String)
