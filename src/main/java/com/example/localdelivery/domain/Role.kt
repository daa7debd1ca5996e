/*
 * Enumerates exactly three roles: CUSTOMER, COURIER and OPERATIONS, with no other data.
 */
package com.example.localdelivery.domain

enum class Role { CUSTOMER, COURIER, OPERATIONS }
