/*
 * Robolectric shadow for WebView that records every evaluateJavascript script in call order, then
 * hands each one on to ShadowWebView. An extension property reads that list from an activity's
 * WebView.
 */
package com.mivevex.app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passing the call on keeps ShadowWebView's own handling working alongside the log.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Shadow.extract casts to ScriptLog, so this only works when ScriptLog is the shadow installed for
 * WebView.
 */
val MainActivity.scripts: MutableList<String> get() = Shadow.extract<ScriptLog>(binding.webView).scripts
