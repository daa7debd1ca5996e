/*
 * Receives FCM pushes and turns each one into a high-priority system notification that reopens the
 * app's launcher activity. onNewToken forwards refreshed tokens to FcmTokenRepository.
 * onMessageReceived takes the title and body from the notification payload, then from the data
 * fields, then from fixed defaults. It passes orderId and type on to showNotification. That method
 * makes sure the channel exists, puts those values on the launch intent as extras, and posts only
 * if notification permission is held.
 */
package com.example.localdelivery

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LocalDeliveryMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FcmTokenRepository.saveToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A data-only message with data["title"] = "X" gives "X". With neither source, the title
        // is "HGO".
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "HGO"

        val body = message.notification?.body
            ?: message.data["body"]
            ?: "لديك تحديث جديد"

        showNotification(
            title = title,
            body = body,
            orderId = message.data["orderId"],
            type = message.data["type"]
        )
    }

    private fun showNotification(
        title: String,
        body: String,
        orderId: String?,
        type: String?
    ) {
        createNotificationChannel()

        val context = this
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        if (launchIntent == null) {
            Log.e("HGO_FCM", "Launcher activity not found")
            return
        }

        // Brings an existing launcher activity to the top and hands it this intent instead of
        // stacking a new instance.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )

        if (!orderId.isNullOrBlank()) {
            launchIntent.putExtra("orderId", orderId)
        }

        if (!type.isNullOrBlank()) {
            launchIntent.putExtra("notificationType", type)
        }

        // The request code is keyed on type and orderId, so different pairs usually get separate
        // PendingIntents. A repeat of the same pair updates the earlier extras through
        // FLAG_UPDATE_CURRENT. When both values are null, the key is ":".
        val requestCode = "${type.orEmpty()}:${orderId.orEmpty()}".hashCode()

        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // On Android 13 and later, posting needs the POST_NOTIFICATIONS runtime grant. Without it,
        // the notification is dropped with no log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) return
        }

        try {
            // The id comes from the current time masked to a non-negative value, so each message
            // usually appears separately instead of replacing the last one.
            NotificationManagerCompat.from(context).notify(
                (System.currentTimeMillis() and 0x7fffffff).toInt(),
                notification
            )
        } catch (e: SecurityException) {
            Log.w("HGO_FCM", "Notification permission denied", e)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating an existing id again does not duplicate it, so
        // this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "إشعارات الطلبات والعروض والمحادثات"
            }

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val CHANNEL_ID = "delivery_updates"
        private const val CHANNEL_NAME = "تحديثات الطلبات"
    }
}
