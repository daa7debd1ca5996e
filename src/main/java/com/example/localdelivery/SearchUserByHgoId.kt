/*
 * Looks up one user by HGO id and stores the result in adminHgoUser; on failure the previous value
 * stays and an error is emitted.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.searchUserByHgoIdAndSet(cloud: CloudRepository, hgoId: String) {
    try {
        val row = cloud.adminFindUserByHgoId(hgoId)
        // Absent fields become empty strings and enabled defaults to false, so a sparse row still
        // yields a user.
        adminHgoUser = AdminHgoUser(
            uid = row["uid"] as? String ?: "", hgoId = row["hgoId"] as? String ?: "",
            email = row["email"] as? String ?: "", phone = row["phone"] as? String ?: "",
            role = row["role"] as? String ?: "", enabled = row["enabled"] as? Boolean ?: false
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        messages.emit(errorText(e))
    } finally {
        adminHgoSearchLoading = false
    }
}
