/*
 * Single-argument callbacks chosen by kind: storing a push token, relaying a token to the UI
 * thread, recording inner-scroll touch state, or requesting speech input.
 */
package com.mivevex.app

import android.content.Context
import android.speech.SpeechRecognizer

internal class ActivityFunction(
    private val activity: MainActivity,
    private val kind: Int
) : Function1<Any?, Any?> {
    /**
     * A token is stored only if it has at least 20 characters after trimming. A speech request
     * returns false if the page is unusable, recognition is unavailable or a session is already
     * active. compareAndSet lets only one caller claim the flag. A blank language becomes tr-TR.
     */
    override fun invoke(value: Any?): Any { return when (kind) { 0 -> { (value as String?)?.trim()?.takeIf { it.length >= 20 }?.let { FcmTokenState.cachedToken = it; activity.applicationContext.getSharedPreferences("mivevex_push_prefs", Context.MODE_PRIVATE).edit().putString("fcm_token", it).apply(); FcmTokenState.onTokenRefreshedListener?.invoke(it) }; Unit }; 1 -> { activity.runOnUiThread(ActivityStringTask(activity, value as String, 1)); Unit }; 2 -> { activity.innerScrollTouchActive = value as Boolean; Unit }; else -> { val lang = (value as String).trim().ifBlank { "tr-TR" }; if (activity.isFinishing || activity.isDestroyed || !activity.currentTrustedOrigin || !(try { SpeechRecognizer.isRecognitionAvailable(activity) } catch (e: Exception) { false }) || !activity.pendingSpeechToTextActive.compareAndSet(false, true)) false else { activity.runOnUiThread(ActivityStringTask(activity, lang, 2)); true } } } }
}
