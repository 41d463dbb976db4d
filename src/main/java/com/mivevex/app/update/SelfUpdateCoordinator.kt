/*
 * Checks a remote JSON version manifest once per process and, when the installed build is older,
 * shows an update dialog that is either optional or forced. A forced prompt comes from the
 * manifest's forceUpdate flag or from the installed version falling below minSupportedVersionCode.
 * Choosing install downloads the APK into the cache on an IO thread and checks it against a
 * SHA-256 hash. It then confirms the archive's package name and version before handing it to the
 * system installer. Volatile flags shared across calls keep a check, a dialog or a download from
 * running twice at the same time.
 */
package com.mivevex.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mivevex.app.MainActivity
import com.mivevex.app.R
import com.mivevex.app.util.MivevexUrlPolicy
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Process-wide singleton, so its flags persist across activity recreation but reset when the
 * process restarts.
 */
object SelfUpdateCoordinator {

    private const val VERSION_URL = "https://updates.example/api/mobile/version"
    private const val DISMISSED_VERSION_KEY = "dismissed_version_code"
    private const val DISMISSED_AT_KEY = "dismissed_at_ms"

    /**
     * Parsed manifest; apkSha256 is null unless the server sent exactly 64 hex characters.
     */
    data class RemoteVersionInfo(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersionCode: Int,
        val forceUpdate: Boolean,
        val apkUrl: String,
        val apkSha256: String?,
        val releaseNotes: String
    )

    /**
     * Set only after a manifest has been fetched successfully, so a failed fetch lets a later call
     * retry within the same process.
     */
    @Volatile var checkedInThisProcess = false
    @Volatile var isChecking = false
    @Volatile var isDownloading = false
    @Volatile var isDialogShowing = false

    /** Set while waiting for the system "Install unknown apps" toggle to be enabled. */
    @Volatile var pendingInstallApkPath: String? = null

    /**
     * Entry point; returns at once if a check already succeeded or is in flight, otherwise
     * launches on the activity's lifecycle scope so the work is cancelled with the activity.
     */
    fun checkIfEnabled(activity: MainActivity) {
        if (checkedInThisProcess) return
        if (isChecking) return

        // Set before the coroutine starts so a second call made immediately afterwards returns;
        // the finally block clears it on every exit path.
        isChecking = true
        activity.lifecycleScope.launch {
            try {
                // A null result means a network, HTTP or JSON failure, and the check simply ends
                // without marking the process as checked.
                val remote = withContext(Dispatchers.IO) { fetchRemoteVersionInfo() } ?: return@launch
                checkedInThisProcess = true
                // The activity may have been closed while the network call ran, so no dialog is
                // built on a dead window.
                if (activity.isFinishing || activity.isDestroyed) return@launch

                val localVersionCode = readInstalledVersionCode(activity)
                // Example: installed 5 with minSupportedVersionCode 6 forces the update even when
                // forceUpdate is false.
                val installedBelowMinimum = localVersionCode < remote.minSupportedVersionCode
                val shouldForce = remote.forceUpdate || installedBelowMinimum
                val hasUpdate = remote.versionCode > localVersionCode
                if (!hasUpdate) return@launch
                // The prompt is offered only when the APK URL passes MivevexUrlPolicy; otherwise
                // nothing is shown.
                if (!MivevexUrlPolicy.isTrustedMivevexUrl(remote.apkUrl)) return@launch

                if (!shouldForce) {
                    val dismissedPrefs = activity.getSharedPreferences("mivevex_update_prefs", Context.MODE_PRIVATE)
                    val dismissedVersion = dismissedPrefs.getInt(DISMISSED_VERSION_KEY, -1)
                    val dismissedAt = dismissedPrefs.getLong(DISMISSED_AT_KEY, 0L)
                    // Cooldown applies only to the exact version that was dismissed: a newer
                    // remote versionCode prompts again at once, and 86400000 ms is 24 hours.
                    val withinCooldown = dismissedVersion == remote.versionCode &&
                        (System.currentTimeMillis() - dismissedAt) < 86400000L
                    if (withinCooldown) return@launch
                }

                showUpdatePrompt(activity, remote, shouldForce)
            } finally {
                isChecking = false
            }
        }
    }

    /**
     * Runs on the main thread from the coroutine; returns early while another dialog or a download
     * is active.
     */
    private fun showUpdatePrompt(activity: MainActivity, remote: RemoteVersionInfo, shouldForce: Boolean) {
        if (isDialogShowing || isDownloading) return
        if (activity.isFinishing || activity.isDestroyed) return
        isDialogShowing = true

        // Release notes are appended after a blank line only when they contain non-whitespace
        // text.
        val message = buildString {
            append("Yeni sürüm (v").append(remote.versionName).append(") indirmeye hazır.")
            if (remote.releaseNotes.isNotBlank()) {
                append("\n\n").append(remote.releaseNotes.trim())
            }
        }

        // A forced prompt cannot be cancelled with back or an outside tap, and it gets no later
        // button.
        val dialogBuilder = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setCancelable(!shouldForce)
            .setPositiveButton(R.string.update_install_action) { _, _ ->
                if (isDownloading) return@setPositiveButton
                // Set before the download coroutine starts so repeated taps cannot start a second
                // download.
                isDownloading = true
                // The dialog closes with this tap; its dismiss callback can come after a quick
                // failure, which must still be able to prompt a forced update again.
                isDialogShowing = false
                Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
                activity.lifecycleScope.launch {
                    try {
                        // A missing apkSha256 becomes an empty string, which downloadApkToCache
                        // treats as failure, so an update without a valid hash never installs.
                        val apkFile = withContext(Dispatchers.IO) {
                            downloadApkToCache(activity, remote.apkUrl, remote.apkSha256.orEmpty())
                        }
                        // Checked again after the long download, because the activity may have
                        // finished in the meantime.
                        if (activity.isFinishing || activity.isDestroyed) return@launch
                        if (apkFile == null || !apkFile.exists()) {
                            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
                            // On a forced update, clears checkedInThisProcess so a later
                            // checkIfEnabled call can fetch and prompt again, and ends the download
                            // first so the forced prompt shows again at once.
                            if (shouldForce) {
                                checkedInThisProcess = false
                                isDownloading = false
                                showUpdatePrompt(activity, remote, shouldForce = true)
                            }
                            return@launch
                        }

                        val currentVersion = readInstalledVersionCode(activity)
                        // Reads the version from the downloaded archive itself rather than
                        // trusting the manifest's versionCode.
                        val apkVersion = readApkVersionCode(activity, apkFile)
                        // A non-positive value means the archive could not be parsed or belongs to
                        // another package, so the file is discarded.
                        if (apkVersion <= 0) {
                            apkFile.delete()
                            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
                            if (shouldForce) {
                                checkedInThisProcess = false
                                isDownloading = false
                                showUpdatePrompt(activity, remote, shouldForce = true)
                            }
                            return@launch
                        }
                        // If the archive is not newer than the installed app, it is discarded and
                        // the remote version is recorded as dismissed, starting the 24-hour
                        // cooldown.
                        if (apkVersion <= currentVersion) {
                            apkFile.delete()
                            activity.getSharedPreferences("mivevex_update_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putInt(DISMISSED_VERSION_KEY, remote.versionCode)
                                .putLong(DISMISSED_AT_KEY, System.currentTimeMillis())
                                .apply()
                            Toast.makeText(activity, "Güncel sürüm zaten cihazınızda kurulu.", Toast.LENGTH_SHORT).show()
                            return@launch
                        }

                        launchApkInstaller(activity, apkFile)
                    } finally {
                        // Runs on every exit path, including early returns and exceptions, so a
                        // failed attempt does not block the next tap.
                        isDownloading = false
                    }
                }
            }
            .setOnDismissListener { isDialogShowing = false }

        // Later stores the version and timestamp that checkIfEnabled reads for its cooldown.
        if (!shouldForce) {
            dialogBuilder.setNegativeButton(R.string.update_later_action) { _, _ ->
                activity.getSharedPreferences("mivevex_update_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(DISMISSED_VERSION_KEY, remote.versionCode)
                    .putLong(DISMISSED_AT_KEY, System.currentTimeMillis())
                    .apply()
            }
        }

        dialogBuilder.create().show()
    }

    /**
     * Blocking network call that must run off the main thread; any exception, including malformed
     * JSON, becomes null.
     */
    private fun fetchRemoteVersionInfo(): RemoteVersionInfo? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 7000
                readTimeout = 7000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Redirects and non-200 statuses are treated as failure here.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // Missing JSON fields fall back to the literal defaults given, so a partial manifest
            // still yields a complete object.
            RemoteVersionInfo(
                versionCode = json.optInt("versionCode", 9),
                versionName = json.optString("versionName", "1.2.5"),
                minSupportedVersionCode = json.optInt("minSupportedVersionCode", 1),
                forceUpdate = json.optBoolean("forceUpdate", false),
                apkUrl = json.optString("apkUrl", "https://updates.example/downloads/app-latest.apk"),
                apkSha256 = if (json.isNull("apkSha256")) null
                    else json.optString("apkSha256", "").trim().takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' } },
                releaseNotes = json.optString("releaseNotes", "")
            )
        } catch (_: Exception) {
            null
        } finally {
            // Disconnects even after an early return or an exception.
            connection?.disconnect()
        }
    }

    /**
     * Returns the verified APK file, or null on any failure; a partial or mismatched file is
     * deleted before returning.
     */
    private fun downloadApkToCache(activity: MainActivity, downloadUrl: String, expectedSha256: String): File? {
        // Requires a non-empty hash of exactly 64 characters before any network work starts.
        val expectedHash = expectedSha256.trim().ifEmpty { null } ?: return null
        if (expectedHash.length != 64) return null
        val updateDir = File(activity.cacheDir, "updates")
        val targetFile = File(updateDir, "mivevex-latest.apk")
        var connection: HttpURLConnection? = null

        return try {
            updateDir.mkdirs()
            // Always writes to the same fixed path, so a leftover file from an earlier attempt is
            // removed first.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
                useCaches = false
                // Redirects are followed here, which is why the final URL is checked again below.
                instanceFollowRedirects = true
                setRequestProperty("Cache-Control", "no-cache")
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null

            // The final URL after redirects must still point to a trusted host.
            val finalUrl = connection.url?.toString()
            if (!MivevexUrlPolicy.isTrustedMivevexUrl(finalUrl)) return null

            val contentType = connection.contentType?.lowercase().orEmpty()
            // An HTML response usually means an error or login page rather than an APK, so the
            // download stops before writing.
            if (contentType.startsWith("text/html")) return null

            // The hash is updated chunk by chunk as the stream is copied, so the file is never
            // re-read to verify it.
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var totalRead = 0L
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        totalRead += read
                        // Caps the download at 100 MiB; the check runs before each write, so at
                        // most one 16 KiB buffer over the limit is read.
                        if (totalRead > 100L * 1024L * 1024L) {
                            targetFile.delete()
                            return null
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                    output.flush()
                }
            }

            // Formats each byte as two lowercase hex digits, for example byte 0x0A becomes 0a, and
            // the comparison ignores case to accept uppercase manifest hashes.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                targetFile.delete()
                null
            } else {
                targetFile
            }
        } catch (_: Exception) {
            // Any I/O or connection error also removes the partial file.
            targetFile.delete()
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * On Android O and later the app needs the install-unknown-apps permission; without it the
     * user is sent to the settings screen instead.
     */
    fun launchApkInstaller(activity: MainActivity, file: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val canInstall = activity.packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    // Saves the verified file's path before leaving for settings, so the install
                    // can resume from it later.
                    pendingInstallApkPath = file.absolutePath
                    Toast.makeText(
                        activity,
                        "Lütfen 'Bu kaynaktan izin ver' seçeneğini açıp geri dönün.",
                        Toast.LENGTH_LONG
                    ).show()
                    val settingsIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(settingsIntent)
                    return
                }
            }

            // The authority must match the FileProvider declared for this package, and the file
            // must lie in a path that provider exposes.
            val authority = "${activity.packageName}.fileprovider"
            val uri: Uri = FileProvider.getUriForFile(activity, authority, file)

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; no raw file path is
                // shared.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        } catch (_: Exception) {
            Toast.makeText(
                activity,
                "Kurulum ekranı açılamadı. Lütfen tekrar deneyin.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Uses the flag-object API on Android 13 and later and the int-flag overload below it; the
     * long version code exists from Android P.
     */
    fun readInstalledVersionCode(activity: MainActivity): Long {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            // On any lookup failure the fixed fallback value is returned instead of throwing.
            9L
        }
    }

    /**
     * Returns -1 when the archive cannot be parsed or declares a different package name, which the
     * caller treats as an invalid download.
     */
    fun readApkVersionCode(activity: MainActivity, file: File): Long {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            }
            // The package name check keeps an APK built for another app from counting as this
            // app's update.
            if (packageInfo == null || packageInfo.packageName != activity.packageName) {
                -1L
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            -1L
        }
    }
}
