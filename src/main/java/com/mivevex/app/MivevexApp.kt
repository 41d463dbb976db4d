/*
 * The Application class. It creates the two notification channels that pushes are posted on and
 * holds the process-wide state the push service reads: whether MainActivity is in the foreground
 * and which chat (normalized path) it shows.
 */
package com.mivevex.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class MivevexApp : Application() {

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannels(
                listOf(
                    NotificationChannel("mivevex_messages", "Mesajlar", NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel("mivevex_general", "Genel bildirimler", NotificationManager.IMPORTANCE_HIGH)
                )
            )
        }
    }

    companion object {
        @Volatile var isAppInForeground = false
        @Volatile var activeNormalizedChatPath: String? = null
    }
}
