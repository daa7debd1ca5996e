/*
 * Lists the four states an offer can be in, serializable alongside Offer.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OfferStatus { ACTIVE, ACCEPTED, CLOSED, EXPIRED }
