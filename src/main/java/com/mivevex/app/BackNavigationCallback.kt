/*
 * Decides what the back button does once the page has answered a JavaScript probe. A kind 0
 * instance reads that answer and then does one of three things: it clicks the in-page chat back
 * button, steps back in WebView history, or hands off to the activity's double-back exit. A kind 1
 * instance reads the result of that click and opens the message list when no button was clicked.
 */
package com.mivevex.app

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import com.mivevex.app.util.MivevexUrlPolicy
import java.util.Locale

internal class BackNavigationCallback(
    private val activity: MainActivity,
    private val kind: Int
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // Results that arrive after the activity is finishing or destroyed are dropped.
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            0 -> {
                // A page that answered true has handled back itself, so nothing else happens.
                if (value == "true") return
                val appInForeground = MivevexApp.isAppInForeground
                val chatPath = normalizeChatPath(activity.binding.webView.url)
                // On a chat path the in-page back button is tried first, and the script's answer
                // goes to a kind 1 callback.
                if (chatPath != null) {
                    activity.binding.webView.evaluateJavascript(
                        "(function(){var b=document.querySelector('.fmsg-back-btn');if(b){b.click();return '1';}return '0';})()",
                        BackNavigationCallback(activity, 1)
                    )
                } else {
                    // With no history left, back is treated as an attempt to exit.
                    if (!activity.binding.webView.canGoBack()) {
                        activity.handleDoubleBackExit()
                        return
                    }
                    val currentUrl = activity.binding.webView.url
                    // A missing URL or an unparsable path counts as a root page.
                    val isRootApp =
                        currentUrl.isNullOrBlank() ||
                                try {
                                    val path =
                                        Uri.parse(currentUrl).path?.trimEnd('/')?.lowercase(Locale.ROOT).orEmpty()
                                    path in setOf("", "/uye/ana", "/uye/nehir", "/uye/feed", "/login")
                                } catch (_: Exception) {
                                    true
                                }
                    if (isRootApp) {
                        activity.handleDoubleBackExit()
                    } else {
                        activity.binding.webView.goBack()
                    }
                }
            }

            else -> {
                // evaluateJavascript returns JSON, so the script's '1' arrives as "\"1\"". Any
                // other answer, including '0' or null, loads the message list.
                if (value != "\"1\"") {
                    activity.loadTargetInWebView(MivevexUrlPolicy.resolveSafeTargetUrl("/uye/mesaj"))
                }
            }
        }
    }
}
