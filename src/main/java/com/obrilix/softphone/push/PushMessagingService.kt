/*
 * Handles Firebase Cloud Messaging callbacks. A rotated token is passed to PushRegistrar, and each
 * data message is routed by its type key. Message pushes become a local notification on a
 * high-importance channel that is created on first use. Call pushes only start PhoneService with
 * the PUSH_WAKE action and leave the rest of the call to it.
 */
package com.obrilix.softphone.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obrilix.softphone.MainActivity
import com.obrilix.softphone.PhoneService

/**
 * Receives FCM push.
 *
 *   • type=call    — wakes PhoneService with a PUSH_WAKE start. A push
 *                    without a type is treated as a call.
 *   • type=message — real local notification, built right here.
 *
 * Any other type is ignored.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.i("InterconnectSoftphone", "[push] new FCM token")
        // Passes each rotated token on to PushRegistrar; the log records only that a new token
        // arrived, never its value.
        PushRegistrar.register(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"] ?: "call"

        if (type == "message") {
            // Data-payload fields win over the notification payload. A push with neither title
            // gets "New message", and with neither body an empty body.
            val title = message.data["title"] ?: message.notification?.title ?: "New message"
            val body = message.data["body"] ?: message.notification?.body ?: ""
            // A missing or non-numeric convId becomes 0. For example, "abc" gives 0, so every such
            // message shares notification ID 7400.
            val convId = message.data["convId"]?.toIntOrNull() ?: 0
            showMessageNotification(title, body, convId)
            return
        }

        if (type != "call") return

        // ── type=call ──
        // startForegroundService() may be refused; fall back to a plain
        // startService() and ignore a second failure.
        val from = message.data["from"]
        Log.i("InterconnectSoftphone", "[push] call wake (from=${from ?: "?"})")
        // The action string is the only thing the intent carries; the from value is logged but not
        // passed to PhoneService.
        val svc = Intent(this, PhoneService::class.java)
        svc.action = "com.obrilix.softphone.PUSH_WAKE"
        try {
            startForegroundService(svc)
        } catch (e: Exception) {
            Log.i("InterconnectSoftphone", "[push] FGS start blocked: ${e.message}")
            try { startService(svc) } catch (_: Exception) {}
        }
    }

    companion object {
        private const val CHANNEL_MESSAGES = "softphone_messages"

        // Message-notification IDs start at 7400, offset by the convId.
        private const val NOTIF_MSG_BASE = 7400
    }

    private fun showMessageNotification(title: String, body: String, convId: Int) {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, so the first message push sets it up and later
        // pushes reuse it.
        if (mgr.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        val openIntent = PendingIntent.getActivity(
            this, 6, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notif = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        // Each conversation gets its own slot. For example, convId 12 gives ID 7412, so a newer
        // message in the same conversation replaces the older notification.
        val id = NOTIF_MSG_BASE + convId
        try { mgr.notify(id, notif) } catch (_: Exception) {}
    }
}
