/*
 * Exposes methods to a WebView's JavaScript that report fixed app details, pass scroll and
 * speech-to-text requests to host callbacks, open the system share sheet and read a stored push
 * token. Every method first checks isTrustedOriginProvider, and if that returns false it returns
 * an empty, zero or false value without side effects. The constructor's callbacks default to
 * no-ops or false, so a host that omits them gets speech-to-text reported as unavailable.
 */
package com.mivevex.app.bridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.mivevex.app.FcmTokenState.cachedToken
import com.mivevex.app.R

class MivevexJsBridge(
    private val activity: Activity,
    private val isTrustedOriginProvider: () -> Boolean,
    private val onInnerScrollChanged: (Boolean) -> Unit = {},
    private val isSpeechToTextSupportedProvider: () -> Boolean = { false },
    private val onStartSpeechToText: (String) -> Boolean = { false },
    private val onStopSpeechToText: () -> Unit = {},
    private val onCancelSpeechToText: () -> Unit = {}
) {
    @JavascriptInterface
    fun getDistributionFlavor(): String? {
        if (!isTrustedOriginProvider()) return ""
        return "direct"
    }

    @JavascriptInterface
    fun getVersionCode(): Int {
        if (!isTrustedOriginProvider()) return 0
        return 9
    }

    @JavascriptInterface
    fun getAppVersion(): String? {
        if (!isTrustedOriginProvider()) return ""
        return "1.2.5"
    }

    @JavascriptInterface
    fun setInnerScrollActive(active: Boolean) {
        if (!isTrustedOriginProvider()) return
        onInnerScrollChanged(active)
    }

    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        if (!isTrustedOriginProvider()) return

        // The title is trimmed and capped at 140 characters. A null or blank title falls back to
        // the app name, so the chooser always has a heading.
        val safeTitle = title?.trim()?.take(140).orEmpty().ifEmpty {
            activity.getString(R.string.app_name)
        }
        val safeText = text?.trim()?.take(500).orEmpty()
        val safeUrl = url?.trim()?.take(500).orEmpty()

        // Text and URL are joined with a newline only when both are present, so text "Hi" and URL
        // "u" give "Hi\nu". If both are empty, a fixed link is sent instead.
        val shareBody = buildString {
            if (safeText.isNotEmpty()) append(safeText)
            if (safeUrl.isNotEmpty()) {
                if (isNotEmpty()) append("\n")
                append(safeUrl)
            }
        }.ifEmpty { "https://share.example" }

        // JavaScript interface calls arrive on a background thread, so the intent is started from
        // the UI thread.
        activity.runOnUiThread {
            // The activity may have closed before this posted block runs, and in that case nothing
            // is started.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

            try {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, safeTitle)
                    putExtra(Intent.EXTRA_TEXT, shareBody)
                }

                activity.startActivity(Intent.createChooser(sendIntent, safeTitle))
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    @JavascriptInterface
    fun getFcmToken(): String? {
        if (!isTrustedOriginProvider()) return ""

        // The cache is FcmTokenState's, which the push service and each token fetch update too,
        // so a refreshed token reaches the page. Its @Volatile field makes a write on one thread
        // visible to the others.
        val cached = cachedToken
        if (!cached.isNullOrBlank()) return cached

        val prefs = activity.applicationContext.getSharedPreferences(
            "mivevex_push_prefs",
            Context.MODE_PRIVATE
        )
        val token = prefs.getString("fcm_token", "")?.trim().orEmpty()
        // Only a non-blank token is cached, so a missing token is read from preferences again on
        // every call.
        if (token.isNotBlank()) {
            cachedToken = token
        }
        return token
    }

    @JavascriptInterface
    fun isSpeechToTextAvailable(): Boolean {
        if (!isTrustedOriginProvider()) return false

        return try {
            isSpeechToTextSupportedProvider()
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun startSpeechToText(language: String?): Boolean {
        if (!isTrustedOriginProvider()) return false

        // The language is trimmed and capped at 16 characters, and an empty value falls back to a
        // fixed default tag.
        val safeLanguage = language?.trim()?.take(16).orEmpty().ifEmpty { "tr-TR" }

        return try {
            onStartSpeechToText(safeLanguage)
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun stopSpeechToText() {
        if (!isTrustedOriginProvider()) return
        // Errors from the callback are swallowed because this method has no way to report them to
        // JavaScript.
        try {
            onStopSpeechToText()
        } catch (_: Exception) {
        }
    }

    @JavascriptInterface
    fun cancelSpeechToText() {
        if (!isTrustedOriginProvider()) return
        try {
            onCancelSpeechToText()
        } catch (_: Exception) {
        }
    }
}
