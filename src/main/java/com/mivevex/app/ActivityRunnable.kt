/*
 * Runs one activity task chosen by kind: stopping the active recognizer, releasing it and clearing
 * the speech flag, or handling app resume.
 */
package com.mivevex.app

import android.content.Context
import android.view.View

internal class ActivityRunnable(
    private val activity: MainActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        // On resume, a visible error message triggers a retry, or else a trusted page gets
        // onAppResume. The push token comes from the memory cache, falling back to the saved
        // preference, which also refills the cache. A blank token requests a new one.
        when (kind) { 0 -> try { activity.activeSpeechRecognizer?.stopListening() } catch (e: Exception) {}; 1 -> { activity.releaseSpeechRecognizer(); activity.pendingSpeechToTextActive.set(false) }; else -> { if (!activity.isFinishing && !activity.isDestroyed) { if (activity.binding.offlineOverlay.visibility == View.VISIBLE) activity.retryCurrentOrInitialPage() else if (activity.currentTrustedOrigin) { activity.binding.webView.evaluateJavascript("window.mivevexMobile && window.mivevexMobile.onAppResume && window.mivevexMobile.onAppResume();", null) }; val token = (FcmTokenState.cachedToken ?: "").ifBlank { activity.applicationContext.getSharedPreferences("mivevex_push_prefs", Context.MODE_PRIVATE).getString("fcm_token", "")?.trim().orEmpty().also { if (it.isNotBlank()) FcmTokenState.cachedToken = it } }; if (token.isBlank()) activity.refreshFirebaseTokenSafely() } } }
    }
}
