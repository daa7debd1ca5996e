/*
 * Plain value pairing an id with a Role; data-class equality compares both fields.
 */
package com.example.localdelivery.domain

data class Actor(val id: String, val role: Role)
