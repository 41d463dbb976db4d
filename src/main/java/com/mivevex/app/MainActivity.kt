/*
 * Hosts the app's web content in one WebView and connects it to native services: cookies, external
 * links, file picking, camera and microphone requests, on-device speech recognition, push tokens,
 * offline handling and pending update installs. onCreate configures the WebView, adds a JavaScript
 * bridge and page and chrome clients, then loads the target taken from the launch intent;
 * onNewIntent repeats that load for later intents. Page callbacks keep currentTrustedOrigin
 * current, and that flag gates the app-ready and resume hooks, token pushes, speech start and web
 * permission grants. Pending-callback fields carry state across system dialogs and the chooser,
 * and onPause, onResume and onDestroy release or restore that state in step with the WebView
 * lifecycle.
 */
package com.mivevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.mivevex.app.bridge.MivevexJsBridge
import com.mivevex.app.databinding.ActivityMainBinding
import com.mivevex.app.update.SelfUpdateCoordinator
import com.mivevex.app.util.MivevexUrlPolicy

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding
    /**
     * Only these schemes are handed to other apps by openExternalUriSafely; a URI with any other
     * scheme, or with no scheme, is dropped without feedback.
     */
    internal val allowedExternalSchemes = setOf("https", "http", "tel", "mailto", "sms", "whatsapp", "geo", "market")
    /**
     * Last non-blank partial transcript of the current recognition session. onResults and onError
     * fall back to it when nothing final arrives, and releaseSpeechRecognizer resets it to empty.
     */
    private var lastNativePartialText: String = ""

    internal var activeSpeechRecognizer: SpeechRecognizer? = null
    /**
     * Callback that WebView passed to onShowFileChooser. It is answered exactly once: by
     * fileChooserLauncher with the picked URIs, with null when a newer chooser request replaces
     * it, or with null in onDestroy.
     */
    internal var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    internal var pendingCameraPhotoFile: File? = null
    internal var pendingCameraPhotoUri: Uri? = null
    internal var pendingSpeechLang: String? = null
    /**
     * True only while the speech microphone permission dialog is open. While it is set, onPause
     * neither cancels speech nor pauses the WebView, because that dialog itself pauses the
     * activity.
     */
    @Volatile internal var pendingSpeechMicPermission = false
    /**
     * Web media request held until the user answers the RECORD_AUDIO dialog; micPermissionLauncher
     * answers it, and onDestroy denies it if it is still waiting.
     */
    internal var pendingWebMicRequest: PermissionRequest? = null
    private var customFullscreenView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Keeps speech sessions from overlapping: the bridge starts one only when this flips from
     * false to true, and every end path (result, error, stop, pause, denial, failed start,
     * destroy) sets it back to false.
     */
    internal val pendingSpeechToTextActive = AtomicBoolean(false)
    private var networkCallbackRegistered = false
    /**
     * True only after a main-frame load finished on a URL MivevexUrlPolicy accepts; main-frame
     * network errors, 5xx responses and renderer loss clear it.
     */
    @Volatile internal var currentTrustedOrigin = false
    /**
     * Wall-clock time of the first back press in the current double-press window; zero until the
     * first press.
     */
    private var lastBackPressMs = 0L
    /**
     * SwipeRefreshLayout reads this as "the child can scroll up", so pull-to-refresh does not
     * start while it is true.
     */
    @Volatile internal var innerScrollTouchActive = false
    /**
     * False until the first onPageFinished. While it is false, the top progress bar is shown and
     * driven by load progress, and an available network triggers a retry.
     */
    @Volatile internal var isFirstPageReady = false
    /** True from showOfflineState until a page finishes loading. */
    @Volatile internal var netErrorShown = false

    /**
     * Lazy and nullable: if the service is missing, isNetworkConnected treats the device as online
     * and no network callback is registered.
     */
    private val connectivityManager: ConnectivityManager? by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Registered as the default network callback in onCreate. onAvailable runs on a framework
     * thread, so its work is posted to the UI thread.
     */
    private val networkCallback = ActivityNetworkCallback(this)

    /**
     * Hands the chooser result to the waiting WebView callback. A cancelled chooser yields null,
     * which WebView takes as no selection.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultHandler(this, 0) as ActivityResultCallback<ActivityResult>
    )

    /**
     * Completes a WebView camera or microphone request that was held until the user answered the
     * RECORD_AUDIO dialog.
     */
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultHandler(this, 3) as ActivityResultCallback<Boolean>
    )

    /**
     * Whatever the answer, a push token is requested; the app works either way.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultHandler(this, 4) as ActivityResultCallback<Boolean>
    )

    /**
     * Resumes a speech start that had to wait for the microphone permission. Listening starts only
     * if the permission was granted.
     */
    internal val speechMicPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultHandler(this, 5) as ActivityResultCallback<Boolean>
    )

    /**
     * Sets up the screen in this order: splash gate before super.onCreate, edge-to-edge layout,
     * refresh, cookies, WebView settings, the bridge, both clients, back handling, the network
     * callback, the push token, the notification prompt, the first page load, then at most one
     * self-update check per process.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, as the splash screen library requires, so the splash
        // replaces the starting window.
        installSplashWithDurationGate()
        super.onCreate(savedInstanceState)

        // Content is drawn behind the system bars; applyEdgeToEdgeSystemBars then pads the root at
        // the bottom only.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        applyEdgeToEdgeSystemBars()

        binding.swipeRefresh.setColorSchemeResources(R.color.mivevex_brand)
        binding.swipeRefresh.setOnChildScrollUpCallback(ActivityResultHandler(this, 0))
        // The spinner is dismissed at once. retryCurrentOrInitialPage then chooses between a
        // stored target, a reload, the default page or the offline overlay.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            retryCurrentOrInitialPage()
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView, so embedded content from other
        // origins keeps its cookies.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Media may start playing without a user tap.
            mediaPlaybackRequiresUserGesture = false
            // Mixed content is blocked, and pages cannot read file or content URIs.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends an app marker to the default user agent instead of replacing it.
            userAgentString = "$userAgentString MivevexAndroid/1.2.5"
        }

        // Exposed to pages as window.MivevexNative. The trust getter is a lambda, so each bridge
        // call reads the current value of currentTrustedOrigin instead of the value it had at
        // setup.
        binding.webView.addJavascriptInterface(
            MivevexJsBridge(
                this,
                ActivitySupplier(this, 1) as () -> Boolean,
                ActivityFunction(this, 2) as (Boolean) -> Unit,
                ActivitySupplier(this, 2) as () -> Boolean,
                ActivityFunction(this, 3) as (String) -> Boolean,
                ActivitySupplier(this, 3) as () -> Unit,
                ActivitySupplier(this, 4) as () -> Unit
            ),
            "MivevexNative"
        )

        binding.webView.webViewClient = object : MainWebViewClient(this) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new load hides the offline overlay. The progress bar appears only for loads
                // that start before the first page is ready, so later navigations happen without
                // it.
                binding.offlineOverlay.visibility = View.GONE
                if (!isFirstPageReady) {
                    binding.topProgress.visibility = View.VISIBLE
                    binding.topProgress.isIndeterminate = true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isFirstPageReady = true
                netErrorShown = false
                binding.offlineOverlay.visibility = View.GONE
                binding.topProgress.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false

                // Trust is recomputed from the finished URL on every page, so moving to an
                // untrusted page switches off native hooks and permission grants until a trusted
                // page finishes.
                val activeUrl = url ?: view?.url
                currentTrustedOrigin = MivevexUrlPolicy.isTrustedMivevexUrl(activeUrl)
                syncActiveChatStateAndClearTray(activeUrl)

                if (currentTrustedOrigin) {
                    // The guard expression makes this a no-op on pages that do not define the
                    // onAppReady hook.
                    view?.evaluateJavascript(
                        "window.mivevexMobile && window.mivevexMobile.onAppReady && window.mivevexMobile.onAppReady();",
                        null
                    )
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main document drops trust and shows the offline overlay.
                val failedMainFrame = request?.isForMainFrame == true
                if (!failedMainFrame) return

                isFirstPageReady = false
                currentTrustedOrigin = false
                binding.topProgress.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                showOfflineState()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                val failedMainFrame = request?.isForMainFrame == true
                if (!failedMainFrame) return

                val status = errorResponse?.statusCode ?: return
                // Only 5xx responses for the main frame count as offline; other error pages stay
                // as the server rendered them. Example: status 502 shows the overlay, while status
                // 404 changes nothing.
                val isServerHtmlError = status >= 500

                if (isServerHtmlError) {
                    isFirstPageReady = false
                    currentTrustedOrigin = false
                    binding.topProgress.visibility = View.GONE
                    binding.swipeRefresh.isRefreshing = false
                    showOfflineState()
                }
            }

            // Returning true keeps the app process alive after the renderer is gone. A WebView
            // cannot be used again once its renderer is gone, so the screen is recreated: onDestroy
            // destroys this WebView, and the new one loads the default target from
            // resolveSafeTargetUrl(null), as the launch target is cleared first.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                isFirstPageReady = false
                currentTrustedOrigin = false
                binding.offlineOverlay.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false

                runOnUiThread {
                    binding.webView.stopLoading()
                    intent.removeExtra("targetUrl")
                    intent.data = null
                    // An open update prompt closes with this screen, so the new screen checks again.
                    if (SelfUpdateCoordinator.isDialogShowing) {
                        SelfUpdateCoordinator.isDialogShowing = false
                        SelfUpdateCoordinator.checkedInThisProcess = false
                    }
                    recreate()
                }

                return true
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress drives the bar only before the first page is ready; the bar switches
                // from indeterminate to a 0–100 value and hides at 100.
                if (isFirstPageReady) return

                binding.topProgress.isIndeterminate = false
                binding.topProgress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                binding.topProgress.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The active chat path is also resynced on title changes, in addition to page
                // finish, resume and explicit loads.
                syncActiveChatStateAndClearTray(view?.url)
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Only one fullscreen view is shown at a time; a second request is dismissed at
                // once through its own callback.
                if (customFullscreenView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customFullscreenView = view
                customViewCallback = callback
                binding.fullscreenContainer.addView(view)
                binding.fullscreenContainer.visibility = View.VISIBLE
            }

            override fun onHideCustomView() {
                // Does nothing when no custom view is showing. Otherwise it removes the view first
                // and then tells WebView the view is hidden.
                val view = customFullscreenView ?: return
                binding.fullscreenContainer.removeView(view)
                binding.fullscreenContainer.visibility = View.GONE
                customFullscreenView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // If an earlier chooser request is still waiting, it is answered with null before
                // being replaced, so it is not left open.
                if (filePathCallback == null || fileChooserParams == null) return false
                pendingFileCallback?.onReceiveValue(null)
                pendingFileCallback = filePathCallback
                return try {
                    fileChooserLauncher.launch(fileChooserParams.createIntent())
                    true
                } catch (_: ActivityNotFoundException) {
                    pendingFileCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Pages that are not trusted have every permission request denied.
                val safeRequest = request ?: return
                if (!currentTrustedOrigin) {
                    safeRequest.deny()
                    return
                }

                val requestedVideo = PermissionRequest.RESOURCE_VIDEO_CAPTURE
                val requestedAudio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
                val nativeVideoGranted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                val nativeAudioGranted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

                // Only camera and microphone resources qualify; any other resource in the request
                // leads to denial. There are three outcomes. If the needed native permissions are
                // already held, the request is granted. If only the microphone permission is
                // missing (video is either not requested or already allowed), the system dialog is
                // shown and the request is answered later. In every other case it is denied.
                // Example: [AUDIO] without the mic permission shows the dialog; [VIDEO, AUDIO]
                // with neither permission is denied.
                val wantsSafeMedia = safeRequest.resources.all {
                    it == requestedVideo || it == requestedAudio
                }
                val nativePermissionsReady = safeRequest.resources.all { resource ->
                    when (resource) {
                        requestedVideo -> nativeVideoGranted
                        requestedAudio -> nativeAudioGranted
                        else -> false
                    }
                }

                if (wantsSafeMedia && nativePermissionsReady) {
                    safeRequest.grant(safeRequest.resources)
                } else if (wantsSafeMedia && !nativeAudioGranted && requestedAudio in safeRequest.resources &&
                    (requestedVideo !in safeRequest.resources || nativeVideoGranted)
                ) {
                    // Mikrofon izni alındıktan sonra bekleyen web isteği yanıtlanır.
                    pendingWebMicRequest = safeRequest
                    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    safeRequest.deny()
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page may handle back itself (its onBackPressed hook answers true); otherwise
                // BackNavigationCallback picks the chat back button, history or the double-press exit.
                binding.webView.evaluateJavascript(
                    "(function(){return !!(window.mivevexMobile && window.mivevexMobile.onBackPressed && window.mivevexMobile.onBackPressed());})()",
                    BackNavigationCallback(this@MainActivity, 0)
                )
            }
        })

        // A failed registration is tolerated. In that case nothing retries automatically when the
        // network returns, and onDestroy skips unregistering.
        if (!networkCallbackRegistered) {
            try {
                connectivityManager?.registerDefaultNetworkCallback(networkCallback)
                networkCallbackRegistered = true
            } catch (_: Exception) {
                networkCallbackRegistered = false
            }
        }

        // Token refreshes that arrive while this activity exists are pushed to the page on the UI
        // thread; onDestroy removes the listener.
        FcmTokenState.onTokenRefreshedListener = { token ->
            runOnUiThread { pushTokenToWebView(token) }
        }
        refreshFirebaseTokenSafely()

        // Posting notifications needs a runtime permission only from API 33 (TIRAMISU), so older
        // devices skip the prompt.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        binding.btnRetryConnection.setOnClickListener(ClickDispatcher(0, this))

        // The first load uses the explicit target from the launch intent, if there is one.
        // resolveSafeTargetUrl receives null when there is none.
        loadTargetInWebView(
            MivevexUrlPolicy.resolveSafeTargetUrl(
                extractExplicitTargetFromIntent(intent)
            )
        )
        // Uygulama açıldıktan sonra güncelleme kontrolünü tetikle (splash'ı bloklama)
        if (!SelfUpdateCoordinator.checkedInThisProcess &&
            !SelfUpdateCoordinator.isChecking &&
            !SelfUpdateCoordinator.isDialogShowing &&
            !SelfUpdateCoordinator.isDownloading
        ) {
            // checkIfEnabled sets isChecking itself, so another activity instance in the same
            // process does not start a second check. The check runs in this activity's lifecycle
            // scope and is cancelled with it.
            SelfUpdateCoordinator.checkIfEnabled(this)
        }
    }

    /**
     * Runs instead of recreation for configuration changes this activity handles, so the
     * background and the system bar appearance are reapplied by hand for the new day or night
     * mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val brandBg = getColor(R.color.mivevex_system_bar)
        binding.root.setBackgroundColor(brandBg)
        applyEdgeToEdgeSystemBars()
    }

    override fun onPause() {
        MivevexApp.isAppInForeground = false
        // Cookies are written to storage on every pause, so the session is kept if the process is
        // killed in the background.
        CookieManager.getInstance().flush()

        // A running recognition is cancelled on pause, and the page receives an empty result with
        // no error and done set to false.
        if (!pendingSpeechMicPermission && activeSpeechRecognizer != null) {
            releaseSpeechRecognizer()
            pendingSpeechToTextActive.set(false)
            deliverSpeechToTextResult("", "", false)
        }

        // Dosya seçici veya mikrofon izni penceresi açıkken WebView duraklatılmaz.
        if (pendingFileCallback == null && !pendingSpeechMicPermission) {
            binding.webView.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MivevexApp.isAppInForeground = true
        val currentUrl = binding.webView.url
        // Re-syncing on return clears the notification of the chat that is open again.
        syncActiveChatStateAndClearTray(currentUrl)
        binding.webView.onResume()
        if (currentTrustedOrigin) {
            binding.webView.evaluateJavascript(
                "window.mivevexMobile && window.mivevexMobile.onAppResume && window.mivevexMobile.onAppResume();",
                null
            )
        }

        // Installs an APK that SelfUpdateCoordinator left pending, once installs from this app are
        // allowed (always allowed before API 26). The path is cleared before the attempt, so it is
        // tried only once. The installer opens only if the file exists and its version code is
        // higher than the installed one. Example: pending 42 against installed 41 opens the
        // installer; pending 41 is dropped.
        if (!isFinishing && !isDestroyed) {
            val pendingApk = SelfUpdateCoordinator.pendingInstallApkPath
            val pendingReady = pendingApk != null && (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
            )
            if (pendingApk != null && pendingReady) {
                SelfUpdateCoordinator.pendingInstallApkPath = null
                val apkFile = File(pendingApk)
                if (apkFile.exists()) {
                    val pendingVersion = SelfUpdateCoordinator.readApkVersionCode(this, apkFile)
                    if (pendingVersion > SelfUpdateCoordinator.readInstalledVersionCode(this)) {
                        SelfUpdateCoordinator.launchApkInstaller(this, apkFile)
                    }
                }
            }
        }

        // Falls back to the token stored in private preferences and caches a non-blank value in
        // memory. A fresh token is requested only when both sources are blank.
        val cachedToken = FcmTokenState.cachedToken.orEmpty().ifBlank {
            applicationContext
                .getSharedPreferences("mivevex_push_prefs", Context.MODE_PRIVATE)
                .getString("fcm_token", "")
                .orEmpty()
                .trim()
                .also { if (it.isNotBlank()) FcmTokenState.cachedToken = it }
        }

        if (cachedToken.isBlank()) {
            refreshFirebaseTokenSafely()
        }
    }

    override fun onDestroy() {
        // Cleared first, so a late token refresh cannot post to a destroyed activity.
        FcmTokenState.onTokenRefreshedListener = null

        if (networkCallbackRegistered) {
            try {
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
            } finally {
                networkCallbackRegistered = false
            }
        }

        // Ends every pending native interaction: speech is released, a waiting web microphone
        // request is denied, and the chooser callback is answered with null so WebView does not
        // keep waiting on it.
        releaseSpeechRecognizer()
        pendingSpeechToTextActive.set(false)
        pendingSpeechMicPermission = false
        try { pendingWebMicRequest?.deny() } catch (_: Exception) {}
        pendingWebMicRequest = null

        pendingFileCallback?.onReceiveValue(null)
        pendingFileCallback = null
        pendingCameraPhotoUri = null
        pendingCameraPhotoFile?.delete()
        pendingCameraPhotoFile = null
        binding.webView.apply {
            stopLoading()
            // The chrome client is detached before destroy, so no more chrome callbacks reach this
            // finished activity.
            webChromeClient = null
            destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current. Only an intent with an explicit target triggers a
        // load; otherwise the current page stays as it is.
        setIntent(intent)
        val explicitTarget = extractExplicitTargetFromIntent(intent)
        if (!explicitTarget.isNullOrBlank()) {
            loadTargetInWebView(MivevexUrlPolicy.resolveSafeTargetUrl(explicitTarget))
        }
    }

    internal fun handleDoubleBackExit() {
        val now = System.currentTimeMillis()
        // Two presses within 2000 ms exit the activity. Example: presses at 0 and 1500 ms finish
        // it; with presses at 0 and 2500 ms, the second one only shows the toast again and starts
        // a new window.
        if (now - lastBackPressMs < 2000L) {
            CookieManager.getInstance().flush()
            finish()
        } else {
            lastBackPressMs = now
            Toast.makeText(this, R.string.back_exit_toast, Toast.LENGTH_SHORT).show()
        }
    }

    private fun applyEdgeToEdgeSystemBars() {
        // Day mode gets dark bar icons on light bars; night mode gets light icons.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val insetsController = WindowCompat.getInsetsController(window, binding.root)
        insetsController.isAppearanceLightStatusBars = !isDarkMode
        insetsController.isAppearanceLightNavigationBars = !isDarkMode

        // All padding is reset and then only the bottom system bar inset is applied, so repeated
        // inset passes do not add up and the top stays drawn under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomInset = systemBars.bottom
            view.setPadding(0, 0, 0, 0)
            view.updatePadding(bottom = bottomInset)
            insets
        }
    }

    internal fun refreshFirebaseTokenSafely() {
        try {
            // getInstance is not called when no Firebase app is initialized. Any exception while
            // requesting the token is swallowed.
            if (FirebaseApp.getApps(this).isEmpty()) return

            FirebaseMessaging.getInstance().token
                // A token shorter than 20 characters is neither cached nor pushed.
                .addOnSuccessListener { token -> ActivityFunction(this, 0)(token) }
        } catch (_: Exception) {
        }
    }

    internal fun pushTokenToWebView(token: String) {
        // Tokens go only to trusted pages. JSONObject.quote turns the token into an escaped
        // JavaScript string literal.
        if (isFinishing || isDestroyed || !currentTrustedOrigin || token.length < 20) return
        val payload = JSONObject.quote(token)
        binding.webView.evaluateJavascript(
            "window.mivevexMobile && window.mivevexMobile.onNativeFcmToken && window.mivevexMobile.onNativeFcmToken($payload);",
            null
        )
    }

    internal fun loadTargetInWebView(targetUrl: String) {
        // When offline, the target is kept in the WebView tag for a later retry. isFirstPageReady
        // is set to true, which keeps the progress bar hidden on that later load; the visible
        // overlay still lets onAvailable retry.
        if (!isNetworkConnected()) {
            isFirstPageReady = true
            showOfflineState()
            binding.webView.tag = targetUrl
            return
        }

        binding.offlineOverlay.visibility = View.GONE
        // The tag also records targets loaded while online. retryCurrentOrInitialPage reuses a
        // tagged target only if the policy trusts it, and then clears the tag.
        binding.webView.tag = targetUrl
        syncActiveChatStateAndClearTray(targetUrl)
        binding.webView.loadUrl(targetUrl)
    }

    internal fun retryCurrentOrInitialPage() {
        if (!isNetworkConnected()) {
            showOfflineState()
            return
        }

        binding.offlineOverlay.visibility = View.GONE

        // Order of preference: a stored trusted target, used once; then a reload of the current
        // trusted URL; otherwise the default target. Example: an untrusted tag is ignored, and if
        // the current URL is blank the default target is loaded.
        val pendingTarget = binding.webView.tag as? String
        val safePendingTarget = pendingTarget?.takeIf {
            MivevexUrlPolicy.isTrustedMivevexUrl(it)
        }

        if (safePendingTarget != null) {
            binding.webView.tag = null
            syncActiveChatStateAndClearTray(safePendingTarget)
            binding.webView.loadUrl(safePendingTarget)
            return
        }

        val currentUrl = binding.webView.url
        if (currentUrl.isNullOrBlank() || !MivevexUrlPolicy.isTrustedMivevexUrl(currentUrl)) {
            val fallbackUrl = MivevexUrlPolicy.resolveSafeTargetUrl(null)
            binding.webView.loadUrl(fallbackUrl)
        } else {
            binding.webView.reload()
        }
    }

    private fun isNetworkConnected(): Boolean {
        // Without a ConnectivityManager the device counts as online. With no active network, or no
        // capabilities for it, it counts as offline. Only the INTERNET capability is checked, not
        // whether that network was validated.
        val cm = connectivityManager ?: return true
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    internal fun showOfflineState() {
        netErrorShown = true
        binding.offlineOverlay.visibility = View.VISIBLE
    }

    internal fun resetPageReadyState(showSpinner: Boolean) {
        isFirstPageReady = false
        binding.swipeRefresh.isRefreshing = showSpinner
    }

    internal fun startHeadlessSpeechRecognizer(preferredLang: String) {
        // Requires a live activity and a trusted page. Otherwise the session flag is released
        // without telling the page anything.
        if (isFinishing || isDestroyed || !currentTrustedOrigin) {
            pendingSpeechToTextActive.set(false)
            return
        }

        // Any previous recognizer is torn down first, so only one instance is listening at a time.
        releaseSpeechRecognizer()
        lastNativePartialText = ""

        try {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
            activeSpeechRecognizer = recognizer
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit

                override fun onError(error: Int) {
                    // The partial text is read before releaseSpeechRecognizer clears it, so the
                    // page still gets whatever was heard before the error.
                    val partialText = lastNativePartialText
                    releaseSpeechRecognizer()
                    pendingSpeechToTextActive.set(false)
                    // ERROR_CLIENT maps to an empty message, so the page gets no error text for
                    // it; the other codes get a user-facing message. done is true in every case.
                    val messageText = when (error) {
                        SpeechRecognizer.ERROR_NO_MATCH -> "Ses anlaşılamadı. Tekrar deneyin."
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Ses tanıma için ağ bağlantısı gerekiyor."
                        SpeechRecognizer.ERROR_AUDIO -> "Mikrofon kaydı başlatılamadı."
                        SpeechRecognizer.ERROR_CLIENT -> ""
                        else -> "Cihaz sesli yazma servisinden sonuç alınamadı."
                    }
                    deliverSpeechToTextResult(partialText, messageText, true)
                }

                override fun onResults(results: Bundle?) {
                    val partialText = lastNativePartialText
                    releaseSpeechRecognizer()
                    pendingSpeechToTextActive.set(false)
                    val text = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        ?.trim()
                        .orEmpty()
                    // An empty final result falls back to the last partial text; the error text is
                    // set only when the final result is blank.
                    deliverSpeechToTextResult(text.ifBlank { partialText }, if (text.isBlank()) "Sonuç alınamadı." else "", true)
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    val partial = partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        ?.trim()
                        .orEmpty()
                    // Blank partials are skipped, so the remembered text is not overwritten with
                    // nothing.
                    if (partial.isBlank()) return
                    lastNativePartialText = partial
                    deliverSpeechToTextResult(partial, "", false)
                }

                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // The same language tag is used for both the recognition language and the
                // preference.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, preferredLang)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, preferredLang)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Only the top hypothesis is requested, matching the firstOrNull reads in the
                // listener.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            }
            recognizer.startListening(intent)
        } catch (_: Exception) {
            // If creating the recognizer or starting to listen fails, the session ends and an
            // error is reported with done set to false.
            releaseSpeechRecognizer()
            pendingSpeechToTextActive.set(false)
            deliverSpeechToTextResult("", "Cihazda sesle yazma başlatılamadı.", false)
        }
    }

    internal fun deliverSpeechToTextResult(text: String, error: String, done: Boolean) {
        // Posted to the UI thread because callers include recognizer callbacks and permission
        // results. The text and error are quoted, and done is written as a JavaScript boolean
        // literal.
        runOnUiThread {
            binding.webView.evaluateJavascript(
                "window.mivevexMobile && window.mivevexMobile.onNativeSpeechResult && window.mivevexMobile.onNativeSpeechResult(" +
                    JSONObject.quote(text) + "," + JSONObject.quote(error) + "," + (if (done) "true" else "false") +
                    ");",
                null
            )
            (if (!done && error.isEmpty()) ActivityStringTask(this, text, 0) else SpeechResultScript(this, text, error, error.isEmpty())).run()
        }
    }

    internal fun releaseSpeechRecognizer() {
        // The field and the partial text are cleared before teardown, and errors from cancel or
        // destroy are ignored. With no recognizer, the call only resets those two fields.
        val recognizer = activeSpeechRecognizer
        activeSpeechRecognizer = null
        lastNativePartialText = ""
        recognizer?.let {
            try { it.cancel() } catch (_: Exception) {}
            try { it.destroy() } catch (_: Exception) {}
        }
    }

    internal fun openExternalUriSafely(uri: Uri) {
        // The scheme is compared in lowercase. The BROWSABLE category limits the target to
        // activities that accept links from a browser, and a URI that no app can handle is
        // ignored.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return
        if (scheme !in allowedExternalSchemes) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            })
        } catch (_: ActivityNotFoundException) {
        }
    }

    internal fun syncActiveChatStateAndClearTray(url: String?) {
        // Publishes the normalized chat path as the app-wide active chat; it is null for URLs that
        // are not chats. For a chat, that chat's notifications are cancelled under both its
        // computed id and id 0.
        val normalizedPath = normalizeChatPath(url)
        MivevexApp.activeNormalizedChatPath = normalizedPath
        if (normalizedPath != null) {
            val chatTag = notificationTagFor("mivevex_messages", normalizedPath)
            val chatNotificationId = notificationIdFor("mivevex_messages", normalizedPath)
            if (chatTag != null) {
                val notificationManager = NotificationManagerCompat.from(this)
                notificationManager.cancel(chatTag, chatNotificationId)
                notificationManager.cancel(chatTag, 0)
            }
        }
    }

    private fun installSplashWithDurationGate() {
        val startMs = System.currentTimeMillis()
        val splash = installSplashScreen()
        // The splash stays up until the first page is ready or 1.5 s have passed since install. The
        // library re-evaluates this condition each time it is about to draw; no timer is involved.
        splash.setKeepOnScreenCondition(StartupGate(this, startMs))
    }

    private fun extractExplicitTargetFromIntent(intent: Intent?): String? {
        if (intent == null) return null

        // Sources are tried in order: the "targetUrl" string extra, the same key read through the
        // extras bundle, then the intent data if the policy trusts it. Extras are returned
        // unchecked; callers pass them through resolveSafeTargetUrl.
        val directExtra = intent.getStringExtra("targetUrl")
        if (!directExtra.isNullOrBlank()) return directExtra

        val bundleExtra = intent.extras?.getString("targetUrl")
        if (!bundleExtra.isNullOrBlank()) return bundleExtra

        val deepLink = intent.data
        if (MivevexUrlPolicy.isTrustedMivevexUri(deepLink)) {
            return deepLink.toString()
        }

        return null
    }
}
