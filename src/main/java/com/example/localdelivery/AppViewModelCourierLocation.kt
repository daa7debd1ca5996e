/*
 * Sends a courier's coordinates for an order to the cloud repository as a best-effort call that
 * never surfaces ordinary errors.
 */
package com.example.localdelivery

import com.example.localdelivery.data.CloudRepository
import java.util.concurrent.CancellationException

suspend fun AppViewModel.updateCourierLocationSafely(
    cloud: CloudRepository,
    orderId: String,
    latitude: Double,
    longitude: Double
) {
    try {
        cloud.updateCourierLocation(orderId, latitude, longitude)
    } catch (c: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates.
        throw c
    } catch (_: Exception) {
        // يُتجاهل فشل تحديث الموقع دون إبلاغ المستخدم.
    }
}
