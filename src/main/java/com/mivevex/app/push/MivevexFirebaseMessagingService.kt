/*
 * Receives Firebase Cloud Messaging pushes and turns them into high-priority notifications that
 * reopen MainActivity on a target URL. onMessageReceived takes the title and body from the data
 * payload first and the notification payload second, and it drops the message if there is no body.
 * It then maps the channel to either the messages or the general channel. It also skips chat
 * pushes for the conversation already open in the foreground, using state read from MivevexApp.
 * showHighPriorityNotification builds and posts the notification, and onNewToken saves refreshed
 * tokens to shared preferences and forwards them to a listener.
 */
package com.mivevex.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivevex.app.MainActivity
import com.mivevex.app.MivevexApp
import com.mivevex.app.FcmTokenState.cachedToken
import com.mivevex.app.FcmTokenState.onTokenRefreshedListener
import com.mivevex.app.R
import com.mivevex.app.normalizeChatPath
import com.mivevex.app.notificationIdFor
import com.mivevex.app.notificationTagFor

class MivevexFirebaseMessagingService : FirebaseMessagingService() {

    private fun showHighPriorityNotification(
        title: String,
        body: String,
        targetUrl: String,
        channelId: String
    ) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that nothing is
        // checked and without the grant nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) return
        }

        val notificationTag = notificationTagFor(channelId, targetUrl)
        val notificationId = notificationIdFor(channelId, targetUrl)

        val intent = Intent(this, MainActivity::class.java).apply {
            action = "OPEN_MIVEVEX_TARGET"
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task and
            // hands it this intent instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A blank target adds no extra, so the activity sees no targetUrl at all.
            if (targetUrl.isNotBlank()) {
                putExtra("targetUrl", targetUrl)
            }
        }

        // The notification id doubles as the request code, so different ids yield separate
        // PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras of an existing one with the
        // same code.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_mivevex)
            .setColor(getColor(R.color.mivevex_brand))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        // The messages channel posts as a chat message, everything else as social.
        builder.setCategory(
            if (channelId == "mivevex_messages") NotificationCompat.CATEGORY_MESSAGE
            else NotificationCompat.CATEGORY_SOCIAL
        )

        val managerCompat = NotificationManagerCompat.from(this)
        val note = builder.build()
        // NotificationManagerCompat.notify() posts through the platform NotificationManager or
        // the support side channel, depending on the notification's extras.
        managerCompat.notify(notificationTag, notificationId, note)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Blank data values fall through to the notification payload, and a title that is missing
        // in both falls back to the app name.
        val title = data["title"]?.takeIf { it.isNotBlank() }
            ?: message.notification?.title?.takeIf { it.isNotBlank() }
            ?: getString(R.string.app_name)
        // Unlike the title, a body missing from both payloads ends handling, so nothing is shown.
        val body = data["body"]?.takeIf { it.isNotBlank() }
            ?: message.notification?.body?.takeIf { it.isNotBlank() }
            ?: return

        val targetUrl = data["targetUrl"] ?: ""
        val channelId = data["channelId"] ?: message.notification?.channelId
        // Only mivevex_messages, matched case-insensitively, keeps its channel: 'MIVEVEX_MESSAGES'
        // maps to mivevex_messages, while 'promo' or a null channel maps to mivevex_general.
        val resolvedChannelId = when {
            channelId.equals("mivevex_messages", ignoreCase = true) -> "mivevex_messages"
            else -> "mivevex_general"
        }

        // Skip chat pushes for the conversation that is already open in the foreground.
        val suppressChat =
            MivevexApp.isAppInForeground &&
                resolvedChannelId == "mivevex_messages" &&
                MivevexApp.activeNormalizedChatPath != null &&
                MivevexApp.activeNormalizedChatPath == normalizeChatPath(targetUrl)
        if (suppressChat) return

        showHighPriorityNotification(title, body, targetUrl, resolvedChannelId)
    }

    override fun onNewToken(token: String) {
        val cleanToken = token.trim()
        // Tokens shorter than 20 characters after trimming are ignored, so nothing is cached,
        // saved or forwarded.
        if (cleanToken.length >= 20) {
            cachedToken = cleanToken
            applicationContext.getSharedPreferences("mivevex_push_prefs", Context.MODE_PRIVATE)
                .edit().putString("fcm_token", cleanToken).apply()
            onTokenRefreshedListener?.invoke(cleanToken)
        }
    }
}
