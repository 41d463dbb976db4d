/*
 * Robolectric tests of MivevexFirebaseMessagingService. They cover which data payloads become
 * notifications, how those notifications look, and where tapping them leads. They also check that
 * a chat open in the foreground suppresses and clears its own notifications, and that new tokens
 * are saved and passed to the page. Each push creates a new service and hands it a RemoteMessage
 * built from string pairs, and the posted notifications are read from the NotificationManager
 * shadow.
 */
package com.mivevex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.mivevex.app.push.MivevexFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class PushTest {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each access builds and creates a new service; anything shared between pushes
     * lives outside the service instance.
     */
    private val service get() = Robolectric.buildService(MivevexFirebaseMessagingService::class.java).create().get()

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun push(vararg pairs: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }))

    /**
     * The channelId is sent in upper case, yet the notification lands on mivevex_messages, so the
     * channel name is matched regardless of case.
     */
    private fun chat(id: Int) = push("title" to "Merhaba", "body" to "Yeni mesaj", "targetUrl" to "/uye/mesaj/$id", "channelId" to "MIVEVEX_MESSAGES")

    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    @Test
    fun chatPushOpensItsTarget() {
        assertNotNull(manager.getNotificationChannel("mivevex_messages"))
        assertNotNull(manager.getNotificationChannel("mivevex_general"))
        chat(5)
        val note = posted().single()
        assertEquals("mivevex_messages", note.channelId)
        assertEquals(NotificationCompat.CATEGORY_MESSAGE, note.category)
        assertEquals(app.getColor(R.color.mivevex_brand), note.color)
        assertEquals(R.drawable.ic_stat_mivevex, note.smallIcon.resId)
        assertEquals("Merhaba", note.extras.getString(Notification.EXTRA_TITLE))

        // The tap intent targets MainActivity, and launching it loads the chat target resolved on
        // the app host.
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("https://appsite.example/uye/mesaj/5", shadowOf(launch(open).get().binding.webView).lastLoadedUrl)
    }

    @Test
    fun payloadBranches() {
        // A title without any body posts nothing, whether the message carries only data or also a
        // notification part without a body.
        push("title" to "Merhaba")
        push("title" to "A", "gcm.n.e" to "1", "gcm.n.title" to "B")
        assertTrue(posted().isEmpty())

        // A blank title falls back to app_name, and the unknown channel promo is posted on
        // mivevex_general with CATEGORY_SOCIAL. The title and body of the notification part are
        // used when the data has none.
        push("title" to " ", "body" to "Kampanya", "channelId" to "promo")
        push("gcm.n.e" to "1", "gcm.n.title" to "Duyuru", "gcm.n.body" to "Bildirim gövdesi", "targetUrl" to "/uye/feed")
        // Sorting by text and reversing puts "Kampanya" before "Bildirim gövdesi", so the promo
        // notification comes first.
        val (promo, general) = posted().sortedBy { it.extras.getString(Notification.EXTRA_TEXT) }.reversed()
        assertEquals(app.getString(R.string.app_name), promo.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("mivevex_general", promo.channelId)
        assertEquals(NotificationCompat.CATEGORY_SOCIAL, promo.category)
        assertEquals("Duyuru", general.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("mivevex_general", general.channelId)

        // With POST_NOTIFICATIONS denied, a chat push adds nothing and the count stays at two.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        chat(7)
        assertEquals(2, posted().size)
    }

    @Test
    fun openChatInForegroundDropsItsPushesAndClearsIt() {
        val activity = launch().get()
        // While chat 5 is shown in the foreground, its pushes are dropped and another chat's push
        // is posted. Opening chat 6, trailing slash included, cancels that chat's notification.
        activity.finishPage("https://appsite.example/uye/mesaj/5")
        chat(5)
        assertTrue(posted().isEmpty())
        chat(6)
        assertEquals(1, posted().size)
        activity.finishPage("https://appsite.example/uye/mesaj/6/")
        assertTrue(posted().isEmpty())
    }

    @Test
    fun newTokenIsSavedAndHandedToTheOpenPage() {
        val activity = launch().get()
        activity.finishPage("https://appsite.example/uye/ana")
        // "short-token" is rejected and nothing is saved. The 25-character token is saved, cached
        // and sent to the open page once the looper drains.
        service.onNewToken("short-token")
        assertEquals(null, app.getSharedPreferences("mivevex_push_prefs", 0).getString("fcm_token", null))
        service.onNewToken("abcdefghijklmnopqrstuvwxy")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("abcdefghijklmnopqrstuvwxy", app.getSharedPreferences("mivevex_push_prefs", 0).getString("fcm_token", null))
        assertEquals("abcdefghijklmnopqrstuvwxy", FcmTokenState.cachedToken)
        assertTrue(activity.scripts.last().endsWith("onNativeFcmToken(\"abcdefghijklmnopqrstuvwxy\");"))

        // A later trusted page gets the stored token, read back from the preferences.
        FcmTokenState.cachedToken = null
        activity.scripts.clear()
        // With the cache cleared, finishing a trusted page still sends the token, read back from
        // preferences.
        activity.finishPage("https://appsite.example/uye/feed")
        assertTrue(activity.scripts.any { it.endsWith("onNativeFcmToken(\"abcdefghijklmnopqrstuvwxy\");") })
    }
}
