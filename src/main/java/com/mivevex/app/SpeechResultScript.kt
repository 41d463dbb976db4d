/*
 * Hands a finished speech result to the page's JavaScript handler on the UI thread, calling the
 * handler only if the page defines it.
 */
package com.mivevex.app

import org.json.JSONObject

internal class SpeechResultScript(
    private val activity: MainActivity,
    private val text: String,
    private val errorText: String,
    private val success: Boolean
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed || !activity.currentTrustedOrigin) return
        // JSONObject.quote turns each string into a quoted literal with quotes and backslashes
        // escaped, so the text cannot break the script.
        val textJs = JSONObject.quote(text)
        val errorJs = JSONObject.quote(errorText)
        val script = "window.foxSpeechOnNativeResult && window.foxSpeechOnNativeResult(" +
            (if (success) "true" else "false") + ", " + textJs + ", " + errorJs + ");"
        activity.binding.webView.evaluateJavascript(script, null)
    }
}
