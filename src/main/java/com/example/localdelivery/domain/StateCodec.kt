/*
 * Converts DemoState to and from JSON with one shared configuration; decoding also checks the
 * schema version.
 */
package com.example.localdelivery.domain

import kotlinx.serialization.json.Json

object StateCodec {
    val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    fun encode(state: DemoState): String = json.encodeToString(DemoState.serializer(), state)

    fun decode(text: String): DemoState {
        val state = json.decodeFromString(DemoState.serializer(), text)
        // Any schemaVersion other than 1 throws IllegalArgumentException once parsing succeeds.
        require(state.schemaVersion == 1) { "نسخة بيانات غير مدعومة" }
        return state
    }
}
