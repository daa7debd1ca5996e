/*
 * Compile-time constant naming the courier join terms version, reachable from Java on
 * CourierApplicationInputKt.
 */
@file:JvmName("CourierApplicationInputKt")

package com.example.localdelivery.domain

const val COURIER_JOIN_TERMS_VERSION: String = "courier-join-v2"
