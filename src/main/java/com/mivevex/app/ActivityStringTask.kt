/*
 * Runs a string-carrying task on the UI thread, chosen by kind: passing partial speech text to the
 * page, pushing a token to the WebView, or starting recognition in a language.
 */
package com.mivevex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import org.json.JSONObject

internal class ActivityStringTask(
    private val activity: MainActivity,
    private val text: String,
    private val kind: Int
) : Runnable {
    /**
     * Recognition starts at once if RECORD_AUDIO is already granted. Otherwise the language is
     * stored and the permission result resumes it. A closing or untrusted page clears the active
     * flag and reports failure.
     */
    override fun run() { when (kind) { 0 -> { if (!activity.isFinishing && !activity.isDestroyed && activity.currentTrustedOrigin) { val js = JSONObject.quote(text); activity.binding.webView.evaluateJavascript("window.foxSpeechOnNativePartial && window.foxSpeechOnNativePartial(" + js + ");", null) } }; 1 -> activity.pushTokenToWebView(text); else -> { if (!activity.isFinishing && !activity.isDestroyed && activity.currentTrustedOrigin) { if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { activity.startHeadlessSpeechRecognizer(text) } else { activity.pendingSpeechLang = text; activity.pendingSpeechMicPermission = true; activity.speechMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) } } else { activity.pendingSpeechToTextActive.set(false); activity.deliverSpeechToTextResult("", "", false) } } } }
}
