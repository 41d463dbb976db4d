/*
 * Robolectric tests of the JavaScript bridge registered as MivevexNative and of the
 * WebChromeClient that MainActivity installs. Each test starts from a freshly launched activity
 * whose page has finished on the app host, then drives the bridge, the speech recognizer shadows,
 * the file chooser and the web permission callbacks. It checks the scripts the activity evaluated,
 * the intents it started and the values handed back. System permission prompts are answered by
 * replaying their result through answerPermission, so a test must trigger the request first and
 * answer it afterwards, as a real dialog would.
 */
package com.mivevex.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.mivevex.app.bridge.MivevexJsBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class BridgeTest {
    /**
     * Reassigned in setUp, so each test works on its own activity rather than one left over from
     * an earlier test.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Looked up again from the WebView shadow on every access, so it returns whatever object is
     * registered under MivevexNative at that moment; the cast throws if a different type is
     * registered there.
     */
    private val bridge get() = shadowOf(activity.binding.webView).getJavascriptInterface("MivevexNative") as MivevexJsBridge

    @Before
    fun setUp() {
        resetAppState()
        // Notification permission is granted before launch, so the activity starts with it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = launch()
        // Finishing a page on the app host makes the bridge treat the caller as trusted. Clearing
        // the started activities afterwards drops anything launch started, so later
        // nextStartedActivity checks see only intents the test itself caused.
        activity.finishPage("https://appsite.example/uye/ana")
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * Registers a service that resolves the RecognitionService intent. Until this runs,
     * isSpeechToTextAvailable returns false, as the first test asserts before calling it.
     */
    private fun installRecognizer() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } }
    )

    /** Answers the system permission dialog that the app opened last. */
    private fun answerPermission(granted: Boolean) {
        // Takes the request the activity started for a result most recently. The !! fails the test
        // if that intent carries no permission names.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The shadow grant is made before the result is delivered, so a later permission check by
        // the activity agrees with the answer the dialog reports.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // One result per requested name, all granted or all denied; a request for RECORD_AUDIO
        // alone gets a one-element array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    /**
     * Keeps only the text after the last " && " in each of the last n scripts. For example, "a &&
     * b && window.x();" becomes "window.x();", so assertions compare just the final page call.
     */
    private fun calls(n: Int) = activity.scripts.takeLast(n).map { it.substringAfterLast(" && ") }

    /**
     * Recognizer results with a single candidate string under RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun bridgeOnTrustedAndUntrustedPages() {
        // Saving the token in preferences before any bridge call gives the first getFcmToken a
        // stored value to return.
        app.getSharedPreferences("mivevex_push_prefs", 0).edit().putString("fcm_token", "saved-token-0123456789abc").commit()
        assertEquals("direct", bridge.getDistributionFlavor())
        assertEquals(9, bridge.getVersionCode())
        assertEquals("1.2.5", bridge.getAppVersion())
        assertEquals("saved-token-0123456789abc", bridge.getFcmToken())
        // After ActivityFunction is called with another token, getFcmToken returns that one
        // instead of the token saved in preferences.
        ActivityFunction(activity, 0)("refreshed-token-0123456789")
        assertEquals("refreshed-token-0123456789", bridge.getFcmToken())
        assertFalse(bridge.isSpeechToTextAvailable())
        installRecognizer()
        assertTrue(bridge.isSpeechToTextAvailable())
        // share puts text and URL in EXTRA_TEXT, joined by a newline, on an ACTION_SEND intent
        // wrapped in a chooser. Here "Hi" and "u" give "Hi\nu"; the title "T" is not part of
        // EXTRA_TEXT.
        bridge.share("T", "Hi", "u")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Hi\nu", send.getStringExtra(Intent.EXTRA_TEXT))

        // On a page from another host, every getter returns an empty or zero value, speech cannot
        // start and share starts nothing, even though a recognizer is installed and a token was
        // set.
        activity.finishPage("https://evil.example/")
        assertEquals("", bridge.getDistributionFlavor())
        assertEquals(0, bridge.getVersionCode())
        assertEquals("", bridge.getFcmToken())
        assertFalse(bridge.isSpeechToTextAvailable())
        assertFalse(bridge.startSpeechToText("tr-TR"))
        bridge.share("T", "Hi", "u")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun speechToTextAsksForMicrophoneThenListens() {
        installRecognizer()
        // Without RECORD_AUDIO the first start returns true and opens a permission prompt. A
        // second start while that prompt is pending returns false.
        assertTrue(bridge.startSpeechToText("en-US"))
        assertFalse(bridge.startSpeechToText("en-US"))
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Granting the microphone lets the pending start create a recognizer with the language the
        // page asked for.
        answerPermission(granted = true)

        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals("en-US", shadowOf(recognizer).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Each result reaches two page APIs. mivevexMobile.onNativeSpeechResult gets text, error
        // and a final flag; foxSpeechOnNativePartial gets partial text, and
        // foxSpeechOnNativeResult gets success, text and error. A partial result sends final
        // false, and the full result sends true.
        shadowOf(recognizer).triggerOnPartialResults(results("merh"))
        shadowOf(recognizer).triggerOnResults(results("merhaba"))
        // Drains the main looper so any script posted from the recognizer callbacks has run before
        // the log is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                "window.mivevexMobile.onNativeSpeechResult(\"merh\",\"\",false);", "window.foxSpeechOnNativePartial(\"merh\");",
                "window.mivevexMobile.onNativeSpeechResult(\"merhaba\",\"\",true);", "window.foxSpeechOnNativeResult(true, \"merhaba\", \"\");"
            ),
            calls(4)
        )

        // With the permission held, a start listens at once; errors reach both page APIs.
        assertTrue(bridge.startSpeechToText(" "))
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The blank language argument " " falls back to tr-TR, as the second recognizer's intent
        // shows.
        assertEquals("tr-TR", shadowOf(second).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The error text reaches both APIs as a quoted string, with empty result text. The
        // mivevexMobile call marks it final, and foxSpeech reports failure.
        val noMatch = "\"Ses anlaşılamadı. Tekrar deneyin.\""
        assertEquals(listOf("window.mivevexMobile.onNativeSpeechResult(\"\",$noMatch,true);", "window.foxSpeechOnNativeResult(false, \"\", $noMatch);"), calls(2))
    }

    @Test
    fun speechStopCancelPauseAndDenial() {
        installRecognizer()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO already granted, the start listens at once and opens no prompt.
        bridge.startSpeechToText("tr-TR")
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // stop leaves the recognizer undestroyed, and a new start is refused while it remains.
        // Only cancel destroys it and frees the way for the next start.
        bridge.stopSpeechToText()
        assertFalse(shadowOf(first).isDestroyed)
        assertFalse(bridge.startSpeechToText("tr-TR"))
        bridge.cancelSpeechToText()
        assertTrue(shadowOf(first).isDestroyed)

        assertTrue(bridge.startSpeechToText("tr-TR"))
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // Pausing the activity destroys the active recognizer. Among the scripts evaluated, the
        // second-last one gives the page an empty, non-final result.
        controller.pause()
        assertTrue(shadowOf(second).isDestroyed)
        assertEquals("window.mivevexMobile.onNativeSpeechResult(\"\",\"\",false);", calls(2)[0])
        controller.resume()

        // With the microphone denied, start still returns true because it opens a prompt. The
        // denied answer reaches the page as a foxSpeech failure carrying the denial message. The
        // next start returns true again, so nothing is left pending.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(bridge.startSpeechToText("tr-TR"))
        answerPermission(granted = false)
        assertEquals("window.foxSpeechOnNativeResult(false, \"\", \"Mikrofon izni verilmedi. Sesle yazmak için mikrofon izni verin.\");", calls(1)[0])
        assertTrue(bridge.startSpeechToText("tr-TR"))
    }

    @Test
    fun fileUpload() {
        val webView = activity.binding.webView
        // Chooser parameters for picking several images; createIntent supplies the
        // ACTION_GET_CONTENT intent that the activity starts.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        /** Opens the chooser from the page; returns what the page's callback receives and the chooser intent. */
        fun choose(): Pair<MutableList<List<Uri>?>, Intent> {
            // Records every value the page's callback receives, converting arrays to lists; a null
            // entry means the callback was completed with null.
            val received = mutableListOf<List<Uri>?>()
            // onShowFileChooser must return true, meaning the client keeps the callback and will
            // complete it later.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received += it?.toList() }, params))
            return received to shadowOf(activity).nextStartedActivityForResult.intent
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")

        // Opening a second chooser while the first is still open completes the older callback with
        // null at once.
        val (older, _) = choose()
        val (one, oneIntent) = choose()
        assertEquals(listOf<List<Uri>?>(null), older)
        assertEquals(Intent.ACTION_GET_CONTENT, oneIntent.action)
        // A single pick returned as Intent data reaches the page as a one-element list.
        shadowOf(activity).receiveResult(oneIntent, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a)), one)

        val (several, severalIntent) = choose()
        // Several picks arrive as ClipData and are passed on in item order, here a then b.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(severalIntent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(a, b)), several)

        val (cancelled, cancelIntent) = choose()
        // A cancelled result without data completes the callback with null.
        shadowOf(activity).receiveResult(cancelIntent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), cancelled)
    }

    /**
     * Fake web permission request. outcome stays null until grant or deny is called; it then holds
     * the granted resources, or an empty list for a denial. This lets tests tell "not yet
     * answered" from "denied".
     */
    private class MediaRequest(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var outcome: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { outcome = resources.toList() }
        override fun deny() { outcome = emptyList() }
    }

    @Test
    fun webCameraAndMicrophone() {
        val chrome = shadowOf(activity.binding.webView).webChromeClient
        val site = "https://appsite.example/"
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        fun ask(request: MediaRequest) = request.also { chrome.onPermissionRequest(it) }

        // With neither CAMERA nor RECORD_AUDIO held, a camera-plus-microphone request is denied at
        // once. A protected media ID request is also denied.
        assertEquals(emptyList<String>(), ask(MediaRequest(site, video, audio)).outcome)
        assertEquals(emptyList<String>(), ask(MediaRequest(site, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).outcome)

        // A microphone-only request without the permission stays unanswered until the system
        // prompt returns. Granting it then grants exactly the audio resource.
        val granted = ask(MediaRequest(site, audio))
        assertNull(granted.outcome)
        answerPermission(granted = true)
        assertEquals(listOf(audio), granted.outcome)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With CAMERA and RECORD_AUDIO both held, both resources are granted immediately, in the
        // order requested.
        assertEquals(listOf(video, audio), ask(MediaRequest(site, video, audio)).outcome)

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val denied = ask(MediaRequest(site, audio))
        // A denied prompt denies the web request and shows the mic_permission_denied toast.
        answerPermission(granted = false)
        assertEquals(emptyList<String>(), denied.outcome)
        assertEquals(activity.getString(R.string.mic_permission_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission held but the current page on another host, a request from that
        // origin is denied without any prompt.
        activity.finishPage("https://evil.example/")
        assertEquals(emptyList<String>(), ask(MediaRequest("https://evil.example/", audio)).outcome)
    }

    @Test
    fun fetchedTokenIsCachedSavedAndHandedToThePage() {
        // "short" is not cached. A token with surrounding spaces is trimmed, then cached, saved
        // under fcm_token and passed to the page through onNativeFcmToken.
        ActivityFunction(activity, 0)("short")
        assertNull(FcmTokenState.cachedToken)
        ActivityFunction(activity, 0)("  fetched-token-0123456789  ")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("fetched-token-0123456789", FcmTokenState.cachedToken)
        assertEquals("fetched-token-0123456789", app.getSharedPreferences("mivevex_push_prefs", 0).getString("fcm_token", null))
        assertEquals("window.mivevexMobile.onNativeFcmToken(\"fetched-token-0123456789\");", calls(1)[0])
    }
}
