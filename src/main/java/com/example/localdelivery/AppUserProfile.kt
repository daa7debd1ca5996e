/*
 * Immutable user profile in which the five fields after enabled default to an empty string or
 * zero, so callers may leave them out when constructing it.
 */
package com.example.localdelivery

data class AppUserProfile(
    val uid: String,
    val email: String,
    val phone: String,
    val role: String,
    val enabled: Boolean,
    val hgoId: String = "",
    val courierSuspendedUntil: Long = 0L,
    val courierRatingWarningStars: Int = 0,
    val courierRatingWarningAt: Long = 0L,
    val requestedAccountType: String = ""
)
