/*
 * Immutable value holding a user's ids, contact fields, role and enabled flag.
 */
package com.example.localdelivery

data class AdminHgoUser(
    val uid: String,
    val hgoId: String,
    val email: String,
    val phone: String,
    val role: String,
    val enabled: Boolean
)
