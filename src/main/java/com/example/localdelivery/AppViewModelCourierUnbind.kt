/*
 * Asks the cloud repository to unbind a courier's device. It reports success or the error text
 * through messages.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository
import java.util.concurrent.CancellationException

suspend fun AppViewModel.runCourierUnbind(
    cloud: CloudRepository,
    courierUid: String,
    onSuccess: () -> Unit
) {
    try {
        cloud.adminUnbindCourierDevice(courierUid)
        messages.emit("تم فك ارتباط جهاز المندوب بنجاح")
        // Runs only after the unbind call returns and the success message is emitted.
        onSuccess()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        messages.emit(errorText(e))
    } finally {
        // Runs on success, failure and cancellation, so the loading flag cannot stay set.
        adminDeviceUnbindLoading = false
    }
}
