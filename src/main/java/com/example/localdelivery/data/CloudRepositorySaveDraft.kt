/*
 * Saves a draft by encoding an otherwise empty state around it and committing synchronously; a
 * failed commit throws.
 */
package com.example.localdelivery.data

import com.example.localdelivery.domain.DemoState
import com.example.localdelivery.domain.OrderDraft
import com.example.localdelivery.domain.StateCodec

suspend fun CloudRepository.storeDraft(draft: OrderDraft) {
    val saved = preferences.edit().putString("draft", StateCodec.encode(DemoState(draft = draft))).commit()
    check(saved) { "تعذر حفظ المسودة على الجهاز" }
}
