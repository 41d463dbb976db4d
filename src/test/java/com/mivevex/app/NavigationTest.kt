/*
 * Robolectric tests of how MainActivity chooses its first URL, routes link clicks, recovers from
 * network and renderer failures, handles back presses, and gates the splash screen. They also
 * cover page lifecycle hooks, fullscreen video and system bar colors. Each test launches a fresh
 * activity and observes the WebView shadow: the last loaded URL, the evaluated JavaScript, reload
 * and goBack counts, and the intents the activity started. Routing decisions are checked by
 * calling the installed WebViewClient directly with built requests.
 */
package com.mivevex.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivevex.app.bridge.MivevexJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The URL loaded whenever the launch target is missing or rejected.
     */
    private val home = "https://appsite.example/uye/ana"

    @Before
    fun setUp() = resetAppState()

    /**
     * Launches a new activity with the intent and returns the URL its WebView loaded.
     */
    private fun loadedFor(intent: Intent) = shadowOf(launch(intent).get().binding.webView).lastLoadedUrl

    /**
     * Launch intent that names its target in the targetUrl extra.
     */
    private fun target(url: String) = Intent(app, MainActivity::class.java).putExtra("targetUrl", url)

    @Test
    fun launchTargetsAndNewIntent() {
        // A relative chat path resolves onto the app host. A foreign host and the logout path fall
        // back to home. An https ACTION_VIEW deep link on the app host loads as given, query
        // included, while the http form falls back to home.
        assertEquals("https://appsite.example/uye/mesaj/5", loadedFor(target("/uye/mesaj/5")))
        assertEquals(home, loadedFor(target("https://evil.example/x")))
        assertEquals(home, loadedFor(target("/logout")))
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/uye/feed?x=1"))
        assertEquals("https://appsite.example/uye/feed?x=1", loadedFor(deepLink))
        assertEquals(home, loadedFor(Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/uye/feed"))))

        val controller = launch()
        // A new intent delivered to a running activity loads its target in the same WebView.
        controller.newIntent(target("https://appsite.example/uye/nehir"))
        assertEquals("https://appsite.example/uye/nehir", shadowOf(controller.get().binding.webView).lastLoadedUrl)
    }

    @Test
    fun navigationPolicy() {
        val activity = launch().get()
        val webView = activity.binding.webView
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()

        // false lets the WebView load an app-host page itself. Phone, mail, other-host and
        // short-link URLs return true and are opened by a browsable ACTION_VIEW intent carrying
        // the exact URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appsite.example/uye/feed")))
        for (external in listOf("tel:+905551112233", "mailto:a@b.example", "https://news.example/a", "https://youtu.be/x")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(external)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(external, started.dataString)
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // A javascript: URL is swallowed: overridden, with nothing started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // For subframes, an https YouTube embed may load, while another host and the http embed
        // are blocked.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ads.example/frame", mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.youtube.com/embed/x", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://www.youtube.com/embed/x", mainFrame = false)))

        // A main-frame http link is overridden and loaded again in the WebView with its scheme
        // changed to https.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://portal.example/a")))
        assertEquals("https://portal.example/a", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun intentLinksAreCleaned() {
        val activity = launch().get()
        val webView = activity.binding.webView
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()

        // No package: only the data URI is opened, never the parsed intent with its component.
        client.shouldOverrideUrlLoading(webView, request("intent://shop.example/p#Intent;scheme=https;component=com.evil/.X;end"))
        val opened = shadowOf(activity).nextStartedActivity
        // The opened URL is built from the link's scheme, host and path, so a link declaring https
        // with host shop.example and path /p opens that https address.
        assertEquals("https://shop.example/p", opened.dataString)
        assertNull(opened.component)

        // A content scheme starts nothing even with another package named, and a link naming this
        // app's own package starts nothing.
        client.shouldOverrideUrlLoading(webView, request("intent://x#Intent;scheme=content;package=com.other;launchFlags=0x3;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        client.shouldOverrideUrlLoading(webView, request("intent://x#Intent;scheme=https;package=com.mivevex.app;end"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An https link naming another package starts an intent for that package, and the intent
        // carries neither URI grant flag.
        client.shouldOverrideUrlLoading(webView, request("intent://x#Intent;scheme=https;package=com.other;launchFlags=0x3;end"))
        val packaged = shadowOf(activity).nextStartedActivity
        assertEquals("com.other", packaged.`package`)
        assertEquals(0, packaged.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    @Test
    fun offlineRetryAndErrors() {
        // Launching offline shows the overlay and loads nothing, while the WebView tag keeps the
        // resolved target. Retrying once the network is back loads that stored target.
        val controller = launch(target("/uye/mesaj/5"), online = false)
        val activity = controller.get()
        val webView = activity.binding.webView
        assertEquals(View.VISIBLE, activity.binding.offlineOverlay.visibility)
        assertEquals("https://appsite.example/uye/mesaj/5", webView.tag)
        assertNull(shadowOf(webView).lastLoadedUrl)

        setOnline(true)
        activity.binding.btnRetryConnection.performClick()
        assertEquals("https://appsite.example/uye/mesaj/5", shadowOf(webView).lastLoadedUrl)

        activity.finishPage("https://appsite.example/uye/feed")
        val client = shadowOf(webView).webViewClient
        // For a main-frame HTTP error, 404 leaves the overlay hidden and 502 shows it.
        client.onReceivedHttpError(webView, request("https://appsite.example/uye/feed"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(View.GONE, activity.binding.offlineOverlay.visibility)
        client.onReceivedHttpError(webView, request("https://appsite.example/uye/feed"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertEquals(View.VISIBLE, activity.binding.offlineOverlay.visibility)

        // The network coming back retries while the overlay shows.
        val reloads = shadowOf(webView).reloadInvocations
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Calls onAvailable on every registered network callback, then drains the looper so a
        // reload posted from the callback has run before counting.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)

        activity.finishPage("https://appsite.example/uye/feed")
        // A failed subresource from another host keeps the overlay hidden, while a host lookup
        // failure on the main frame shows it.
        client.onReceivedError(webView, request("https://cdn.example/a.png", mainFrame = false), hostLookupError)
        assertEquals(View.GONE, activity.binding.offlineOverlay.visibility)
        client.onReceivedError(webView, request("https://appsite.example/uye/feed"), hostLookupError)
        assertEquals(View.VISIBLE, activity.binding.offlineOverlay.visibility)

        // Pull-to-refresh reloads.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.binding.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh listener is read through reflection. Its onRefresh adds one more reload, two
        // above the count taken before the network callback.
        assertEquals(reloads + 2, shadowOf(webView).reloadInvocations)

        // Renderer gone: the dead WebView is destroyed and a new one loads home.
        assertTrue(client.onRenderProcessGone(webView, null))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(home, shadowOf(controller.get().binding.webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshWaitsForInnerScroll() {
        val activity = launch().get()
        activity.finishPage(home)
        val swipe = activity.binding.swipeRefresh
        // At the top of the page with no inner scroll flagged, the swipe can start. An inner
        // scroll reported through the bridge blocks it, and so does a page scrolled down to 120.
        assertFalse(swipe.canChildScrollUp())
        val bridge = shadowOf(activity.binding.webView).getJavascriptInterface("MivevexNative") as MivevexJsBridge
        bridge.setInnerScrollActive(true)
        assertTrue(swipe.canChildScrollUp())
        bridge.setInnerScrollActive(false)
        activity.binding.webView.scrollY = 120
        assertTrue(swipe.canChildScrollUp())
    }

    /**
     * Presses back and checks that the activity asked the page with a script mentioning
     * onBackPressed. It then answers that script's callback with pageAnswer as the page's result.
     */
    private fun MainActivity.pressBack(pageAnswer: String) {
        onBackPressedDispatcher.onBackPressed()
        val webView = binding.webView
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onBackPressed"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun backButton() {
        val activity = launch().get()
        val webView = activity.binding.webView
        activity.finishPage("https://appsite.example/uye/mesaj/5")

        // "true" means the page handled back itself, so nothing new loads.
        activity.pressBack("true")
        assertEquals("https://appsite.example/uye/mesaj/5", shadowOf(webView).lastLoadedUrl)

        // On a chat page with "false", the activity evaluates a script that looks for
        // .fmsg-back-btn. The answer "\"0\"" makes it load the messages list instead of the chat.
        activity.pressBack("false")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".fmsg-back-btn"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        assertEquals("https://appsite.example/uye/mesaj", shadowOf(webView).lastLoadedUrl)

        // On other app pages, an unhandled back goes back once in WebView history.
        activity.finishPage("https://appsite.example/uye/profil/7")
        activity.pressBack("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)

        activity.finishPage(home)
        // At home, the first unhandled back shows the exit toast and keeps the activity. The
        // second one finishes it.
        activity.pressBack("false")
        assertEquals(activity.getString(R.string.back_exit_toast), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.pressBack("false")
        assertTrue(activity.isFinishing)
    }

    /** True while the splash screen holds the first frame back. */
    private fun MainActivity.splashHeld() = findViewById<View>(android.R.id.content).viewTreeObserver.dispatchOnPreDraw()

    @Test
    fun splashWaitsForFirstPageOrTimeout() {
        val activity = launch().get()
        // The splash holds the first frame until a page finishes. A launch that never finishes a
        // page is released by the time 1.6 seconds of wall time have passed.
        assertTrue(activity.splashHeld())
        activity.finishPage(home)
        assertFalse(activity.splashHeld())

        val slow = launch().get()
        Thread.sleep(1_600) // the gate reads the wall clock
        assertFalse(slow.splashHeld())
    }

    @Test
    fun pageHooksAndFullscreen() {
        val controller = launch()
        val activity = controller.get()
        val webView = activity.binding.webView
        // On a page from another host, neither a finished load nor pause and resume calls the
        // page's onApp hooks. On home they call onAppReady and onAppResume.
        activity.finishPage("https://evil.example/")
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("onApp"))
        controller.pause().resume()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("onApp"))

        activity.finishPage(home)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("mivevexMobile.onAppReady()"))
        controller.pause().resume()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("mivevexMobile.onAppResume()"))

        val chrome = shadowOf(webView).webChromeClient
        val video = FrameLayout(activity)
        var hidden = false
        // onShowCustomView shows fullscreenContainer with the video as its first child.
        // onHideCustomView hides the container and calls the callback's onCustomViewHidden.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.VISIBLE, activity.binding.fullscreenContainer.visibility)
        assertEquals(video, activity.binding.fullscreenContainer.getChildAt(0))
        chrome.onHideCustomView()
        assertEquals(View.GONE, activity.binding.fullscreenContainer.visibility)
        assertTrue(hidden)
    }

    @Test
    fun systemBarsFollowNightMode() {
        val controller = launch()
        val bars = { WindowCompat.getInsetsController(controller.get().window, controller.get().binding.root) }
        // Day mode uses light-appearance status bars. After switching to night qualifiers and
        // delivering the configuration change, both bars turn non-light, and the root background
        // takes mivevex_system_bar, whose night value is checked directly.
        assertTrue(bars().isAppearanceLightStatusBars)
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(app.resources.configuration)
        assertFalse(bars().isAppearanceLightStatusBars)
        assertFalse(bars().isAppearanceLightNavigationBars)
        assertEquals(app.getColor(R.color.mivevex_system_bar), (controller.get().binding.root.background as ColorDrawable).color)
        assertEquals(0xFF121212.toInt(), app.getColor(R.color.mivevex_system_bar))
    }
}
