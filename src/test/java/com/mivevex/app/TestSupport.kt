package com.mivevex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.mivevex.app.update.SelfUpdateCoordinator
import java.io.File
import java.net.Socket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Application get() = RuntimeEnvironment.getApplication()

/** The phone's default network, with or without internet. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun launch(intent: Intent? = null, online: Boolean = true): ActivityController<MainActivity> {
    setOnline(online)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Clears the process-wide state that outlives one test in Robolectric's shared sandbox. */
fun resetAppState() {
    SelfUpdateCoordinator.checkedInThisProcess = false
    SelfUpdateCoordinator.isDialogShowing = false
    SelfUpdateCoordinator.isDownloading = false
    SelfUpdateCoordinator.pendingInstallApkPath = null
    FcmTokenState.cachedToken = null
    MivevexApp.isAppInForeground = false
    MivevexApp.activeNormalizedChatPath = null
}

/** Runs the main looper until [done] holds, for work that other threads post back to it. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** stubs/UpdateServer.java on this machine, started once per test JVM over target/stub (stubs/prepare.sh). */
object UpdateStub {
    private val site = File("target/stub/site")
    private val process: Process by lazy {
        ProcessBuilder("java", "stubs/UpdateServer.java", site.path, "target/stub/stub-keystore.p12")
            .redirectErrorStream(true).redirectOutput(File("target/stub/server.log")).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread { it.destroy() }) }
    }

    /** Serves [json] as the version manifest from now on. */
    fun serve(json: String) {
        File(site, "api/mobile/version").writeText(json)
        check(process.isAlive)
        idleUntil { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess }
    }
}

/** A navigation or resource request as WebView hands it to the client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Loads [url] in the activity's WebView and lets the page finish, as the real engine would report it. */
fun MainActivity.finishPage(url: String) {
    shadowOf(binding.webView).performSuccessfulPageLoadClientCallbacks()
    binding.webView.loadUrl(url)
    shadowOf(binding.webView).pushEntryToHistory(url)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A failed load as WebView reports it. */
val hostLookupError = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}
