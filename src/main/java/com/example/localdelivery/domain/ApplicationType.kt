/*
 * Serializable choice between the two kinds of application: merchant or courier.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationType {
    MERCHANT,
    COURIER;
}
