/*
 * Sealed, serializable base that every command implements, such as CancelOrder, each exposing an
 * operation id.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.Serializable

@Serializable
sealed interface Command { val operationId: String }
