/*
 * Serializable set of three application states, encoded by constant name by default.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationStatus {
    PENDING,
    APPROVED,
    REJECTED;
}
