/*
 * Launches MainActivity online and checks that the WebView first loads the home URL. It also
 * checks that the user agent ends with the app token and version, and that JavaScript and DOM
 * storage are both enabled.
 */
package com.mivevex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchLoadsHomeWithAppUserAgent() {
        val activity = launch().get()
        val webView = activity.binding.webView
        assertEquals("https://appsite.example/uye/ana", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith("MivevexAndroid/1.2.5"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }
}
