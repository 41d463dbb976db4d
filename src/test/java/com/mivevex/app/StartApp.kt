package com.mivevex.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivevex.app.update.SelfUpdateCoordinator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (mvn -B -q test -Dtest=StartApp): launches MainActivity on the Robolectric
 * phone, online, with the stub update server serving version 10, and prints what the app did.
 * -DtargetUrl=/uye/mesaj/5 launches it with that target, as a notification tap does.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        UpdateStub.serve("""{"versionCode":10,"versionName":"1.2.6","apkUrl":"https://appsite.example/downloads/app-10.apk","releaseNotes":"Hatalar giderildi"}""")
        val intent = System.getProperty("targetUrl")?.let { Intent(app, MainActivity::class.java).putExtra("targetUrl", it) }
        val activity = launch(intent).get()
        idleUntil { !SelfUpdateCoordinator.isChecking }
        val webView = activity.binding.webView
        println("MainActivity started")
        println("  WebView loaded:   " + shadowOf(webView).lastLoadedUrl)
        println("  user agent:       " + webView.settings.userAgentString)
        println("  offline overlay:  " + if (activity.binding.offlineOverlay.visibility == View.VISIBLE) "shown" else "hidden")
        println("  bridge:           window.MivevexNative = " + shadowOf(webView).getJavascriptInterface("MivevexNative")?.javaClass?.simpleName)
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let {
            println("  update dialog:    " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text +
                " / " + it.findViewById<TextView>(android.R.id.message)?.text.toString().replace("\n", " "))
        }
    }
}
