package com.example.localdelivery.ui

/**
 * One named delivery address kept on this device by SavedDestinations.
 */
data class SavedDestination(val name: String, val area: String, val detail: String)
