/*
 * Reads the stored draft by decoding a whole encoded state and keeping only its draft.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.StateCodec

suspend fun CloudRepository.loadDraft(): OrderDraft {
    return preferences.getString("draft", null)
        ?.let { StateCodec.decode(it).draft }
        ?: OrderDraft()
}
