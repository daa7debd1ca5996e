/*
 * Serializable Command carrying an order id, an order version and a cash amount stored as a Long.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmCash(override val operationId:String,val orderId:String,val orderVersion:Int,val amount:Long):Command
