package com.example.localdelivery.domain

/**
 * A member profile.
 *
 * [role] is the member's current role and [purchaseCapacity] is a running purchase total,
 * zero unless given.
 */
data class Profile(
    val id: String,
    val name: String,
    val role: Role,
    val purchaseCapacity: Long = 0L
)
