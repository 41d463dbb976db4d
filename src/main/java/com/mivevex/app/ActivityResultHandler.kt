/*
 * Implements the activity-result, pull-to-refresh and scroll-up callbacks. onActivityResult picks
 * a branch by kind: file chooser, web microphone request, notification permission or speech
 * microphone permission. Each branch first takes and clears the pending state it serves, so a
 * later result cannot reuse it.
 */
package com.mivevex.app

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivevex.app.util.MivevexUrlPolicy

internal class ActivityResultHandler(
    private val activity: MainActivity,
    private val kind: Int
) : SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback<Any?> {
    /**
     * For files, URIs come from clipData when it has items, else from the single data URI. The
     * camera photo is offered only when nothing was picked and its file is absent or non-empty.
     * The photo file is deleted whenever its URI is not returned. An empty list is passed as null,
     * not as an empty array. Web audio capture is granted only when the origin is trusted.
     */
    override fun onActivityResult(value: Any?) { when (kind) { 0 -> { val result = value as ActivityResult; val callback = activity.pendingFileCallback; activity.pendingFileCallback = null; val cameraUri = activity.pendingCameraPhotoUri; activity.pendingCameraPhotoUri = null; val cameraFile = activity.pendingCameraPhotoFile; activity.pendingCameraPhotoFile = null; if (callback == null) { cameraFile?.delete(); return }; if (result.resultCode != Activity.RESULT_OK) { cameraFile?.delete(); callback.onReceiveValue(null); return }; val uris = arrayListOf<Uri>(); result.data?.let { data -> val clip = data.clipData; if (clip != null && clip.itemCount > 0) { for (index in 0 until clip.itemCount) clip.getItemAt(index)?.uri?.let(uris::add) } else data.data?.let(uris::add) }; if (uris.isEmpty() && cameraUri != null && (cameraFile == null || cameraFile.length() > 0L)) uris += cameraUri; if (cameraUri == null || uris.none { it == cameraUri }) cameraFile?.delete(); callback.onReceiveValue(uris.takeIf(List<Uri>::isNotEmpty)?.toTypedArray()) }; 3 -> { val granted = value as Boolean; val request = activity.pendingWebMicRequest; activity.pendingWebMicRequest = null; if (request == null) return; if (granted && MivevexUrlPolicy.isTrustedMivevexUri(request.origin)) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else { request.deny(); Toast.makeText(activity, R.string.mic_permission_denied, Toast.LENGTH_SHORT).show() } }; 4 -> activity.refreshFirebaseTokenSafely(); else -> { val granted = value as Boolean; val lang = activity.pendingSpeechLang ?: "tr-TR"; activity.pendingSpeechMicPermission = false; activity.pendingSpeechLang = null; if (!granted || activity.isFinishing || activity.isDestroyed || !activity.currentTrustedOrigin) { activity.pendingSpeechToTextActive.set(false); activity.deliverSpeechToTextResult("", "Mikrofon izni verilmedi. Sesle yazmak için mikrofon izni verin.", false); return }; activity.startHeadlessSpeechRecognizer(lang) } } }
    /**
     * Returning true blocks pull-to-refresh, which happens while an inner scroll touch is active
     * or the WebView is not at its top.
     */
    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean { val webView = activity.binding.webView; return activity.innerScrollTouchActive || webView.canScrollVertically(-1) || webView.scrollY > 0 }
    /**
     * After an error the page is retried, otherwise only the ready state resets. The refresh
     * spinner is cleared at once either way.
     */
    override fun onRefresh() { if (activity.netErrorShown || activity.binding.offlineOverlay.visibility == View.VISIBLE) activity.retryCurrentOrInitialPage() else activity.resetPageReadyState(showSpinner = false); activity.binding.swipeRefresh.isRefreshing = false }
}
