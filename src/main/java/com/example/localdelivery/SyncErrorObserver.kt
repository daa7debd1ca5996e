/*
 * Copies each value from the repository's sync error flow into the model's syncError field.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

// ===================================
// موجه خطأ المزامنة
// ===================================

/**
 * يراقب أخطاء المزامنة ويعرضها للمستخدم
 */
class SyncErrorObserver(
    private val repository: CloudRepository,
    private val model: AppViewModel
) {

    suspend fun observe() {
        // collect suspends until the flow completes or the caller is cancelled.
        repository.syncError.collect { message ->
            model.syncError = message
        }
    }
}
