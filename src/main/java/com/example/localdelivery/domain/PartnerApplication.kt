/*
 * Holds one partner application as an immutable record, where only id, type, applicantName, phone,
 * area and submittedAt must be given and every other field has a default.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults, and with the library's default Json
 * settings, fields equal to their defaults are left out of encoded output.
 */
@Serializable
data class PartnerApplication(
    val id: String,
    val type: ApplicationType,
    val applicantName: String,
    val phone: String,
    val area: String,
    val storeName: String = "",
    val merchantCategory: String = "",
    val sampleProducts: String = "",
    val vehicle: String = "",
    val submittedAt: Long,
    val status: ApplicationStatus = ApplicationStatus.PENDING,
    val nationalId: String = "",
    val identityConsent: Boolean = false,
    val age: Int? = null,
    val courierTermsVersion: String = ""
)
