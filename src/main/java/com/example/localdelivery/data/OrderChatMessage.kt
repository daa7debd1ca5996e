/*
 * Chat message value; createdAt stays null when no stored timestamp could be read.
 */
package com.example.localdelivery.data

import com.google.firebase.Timestamp

data class OrderChatMessage(
    val id: String,
    val senderId: String,
    val text: String,
    val createdAt: Timestamp?
)
