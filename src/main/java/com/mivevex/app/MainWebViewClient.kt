/*
 * Keeps the activity's trust flag, loading indicators and chat state in step with the main
 * WebView, and decides where each navigation may go. Every page start, page finish and history
 * update recomputes currentTrustedOrigin from the URL. onPageFinished then uses that flag to
 * decide whether a stored push token is handed to the page. Finishing a page or failing a
 * main-frame load clears the refresh spinner and the progress indicator. shouldOverrideUrlLoading
 * keeps trusted pages and allow-listed embeds in the WebView and sends everything else to external
 * apps or drops it.
 */
package com.mivevex.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mivevex.app.FcmTokenState.cachedToken
import com.mivevex.app.util.MivevexUrlPolicy
import java.util.Locale

internal open class MainWebViewClient(
    private val activity: MainActivity
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The flag is recomputed on start, finish and history change, so it always follows the
        // latest URL seen.
        activity.currentTrustedOrigin = MivevexUrlPolicy.isTrustedMivevexUrl(url)
        activity.binding.topProgress.visibility = View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.currentTrustedOrigin = MivevexUrlPolicy.isTrustedMivevexUrl(url)
        activity.isFirstPageReady = true
        activity.binding.swipeRefresh.isRefreshing = false
        activity.binding.topProgress.visibility = View.GONE
        // Writes the current cookies to persistent storage so a login survives the process ending.
        CookieManager.getInstance().flush()
        if (activity.currentTrustedOrigin) {
            // The tag is kept while the message view is visible.
            if (activity.binding.offlineOverlay.visibility != View.VISIBLE) {
                activity.binding.webView.tag = null
            }
            val current = cachedToken
            // The cached token is used first. When it is blank, the saved one is read, trimmed and
            // cached, if it is non-blank, for later pages.
            val token = if (current.isNullOrBlank()) {
                val persisted = activity.applicationContext
                    .getSharedPreferences("mivevex_push_prefs", Context.MODE_PRIVATE)
                    .getString("fcm_token", "").orEmpty().trim()
                if (persisted.isNotBlank()) cachedToken = persisted
                persisted
            } else {
                current
            }
            // Tokens shorter than 20 characters, including an empty one, are never sent to the
            // page.
            if (token.length >= 20) {
                activity.pushTokenToWebView(token)
            }
        }
        // Runs for every finished page, whether or not it is trusted.
        activity.syncActiveChatStateAndClearTray(url)
        super.onPageFinished(view, url)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // History changes are handled like a finished page for trust and chat state, without
        // touching the loading indicators.
        activity.currentTrustedOrigin = MivevexUrlPolicy.isTrustedMivevexUrl(url)
        activity.syncActiveChatStateAndClearTray(url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only a main-frame failure switches to the offline state. Failed sub-resources leave the
        // page shown.
        if (request?.isForMainFrame == true) {
            activity.isFirstPageReady = true
            activity.binding.swipeRefresh.isRefreshing = false
            activity.binding.topProgress.visibility = View.GONE
            activity.showOfflineState()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false lets the WebView load the URL. Returning true consumes or blocks it.
        val uri = request?.url ?: return false
        if (!request.isForMainFrame) {
            if (MivevexUrlPolicy.isTrustedMivevexUri(uri)) return false
            // Sub-frames may only load clean HTTPS URLs on the embed allow-list.
            val raw = uri.toString()
            if (!raw.contains('\\') && raw.none { it.isISOControl() } && uri.userInfo.isNullOrEmpty()) {
                val embedScheme = uri.scheme?.lowercase(Locale.ROOT)
                val embedHost = uri.host?.lowercase(Locale.ROOT)
                if (embedScheme == "https" && embedHost != null && embedHost in MivevexUrlPolicy.trustedEmbedHosts) {
                    return false
                }
            }
            // Any sub-frame URL not allowed above is blocked.
            return true
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        when {
            scheme in setOf("tel", "mailto", "sms", "whatsapp", "geo", "market") -> activity.openExternalUriSafely(uri)
            scheme == "intent" -> {
                try {
                    // Strip explicit targets and URI permission grants before launching.
                    val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        // Only activities that accept browser links can resolve this intent.
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                        clipData = null
                        // ANDing with the inverted mask clears just the four grant flags and keeps
                        // the rest.
                        flags = flags and
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    }
                    val targetPackage = intent.`package`
                    // Intents aimed at this app's own package, or carrying an action other than
                    // VIEW, are dropped.
                    if (targetPackage != activity.packageName &&
                        (intent.action.isNullOrEmpty() ||
                            intent.action == Intent.ACTION_VIEW)) {
                        val implicitData = intent.data
                        // Without a package, only the data URI is opened, and the parsed intent
                        // itself is never started.
                        if (targetPackage == null) {
                            implicitData?.let(activity::openExternalUriSafely)
                        } else {
                            val scheme = implicitData?.scheme?.lowercase(Locale.ROOT)
                            // A packaged intent is started only when it has no data or its data
                            // scheme is in allowedExternalSchemes.
                            if (implicitData == null || scheme in activity.allowedExternalSchemes) {
                                try {
                                    activity.startActivity(intent)
                                } catch (_: Exception) {
                                    // If starting the intent fails, the browser_fallback_url extra
                                    // is opened, but only when it is http or https.
                                    intent.getStringExtra("browser_fallback_url")
                                        ?.takeIf(String::isNotBlank)
                                        ?.let(Uri::parse)
                                        ?.takeIf { it.scheme?.lowercase(Locale.ROOT) == "https" || it.scheme?.lowercase(Locale.ROOT) == "http" }
                                        ?.let(activity::openExternalUriSafely)
                                }
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
            // These hosts are checked before the trust test, so their links always leave the app.
            host.equals("wa.me") || host.endsWith(".whatsapp.com") || host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be") || host.equals("maps.app.goo.gl") || host.equals("maps.google.com") -> activity.openExternalUriSafely(uri)
            MivevexUrlPolicy.isTrustedMivevexUri(uri) -> return false
            scheme == "http" && (host == "portal.example" || host == "www.portal.example") -> activity.binding.webView.loadUrl(uri.buildUpon().scheme("https").build().toString())
            scheme == "https" || scheme == "http" -> activity.openExternalUriSafely(uri)
        }
        // Every main-frame URL that reaches here is consumed, including those with a scheme
        // matched by no branch.
        return true
    }
}
