/*
 * No-argument callbacks, chosen by kind, that read activity state or post recognizer stop and
 * release tasks to the UI thread.
 */
package com.mivevex.app

import android.net.ConnectivityManager
import android.speech.SpeechRecognizer

internal class ActivitySupplier(
    private val activity: MainActivity,
    private val kind: Int
) : Function0<Any?> {
    /**
     * Recognition availability reads as false if the check throws.
     */
    override fun invoke(): Any? { when (kind) { 0 -> return activity.getSystemService(ConnectivityManager::class.java); 1 -> return activity.currentTrustedOrigin; 2 -> return try { SpeechRecognizer.isRecognitionAvailable(activity) } catch (e: Exception) { false }; 3 -> { activity.runOnUiThread(ActivityRunnable(activity, 0)); return Unit }; else -> { activity.runOnUiThread(ActivityRunnable(activity, 1)); return Unit } } }
}
