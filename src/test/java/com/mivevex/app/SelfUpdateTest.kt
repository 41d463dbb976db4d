/*
 * Robolectric tests that drive SelfUpdateCoordinator against the stub HTTPS update server. Each
 * test writes a manifest through UpdateStub, launches MainActivity, and waits until checking
 * stops. It then inspects the latest AlertDialog, toasts, started intents and files in the cache.
 * The coordinator's flags live in a process-wide object, so setUp clears them first. Any extra
 * check in the same process must clear checkedInThisProcess before it runs. ShadowDialog.reset
 * between rounds keeps getLatestDialog from returning an older prompt.
 */
package com.mivevex.app

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivevex.app.update.SelfUpdateCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    /**
     * The extra text goes in just before the closing brace, so it must start with a comma. The apk
     * name becomes the last path segment of apkUrl.
     */
    private fun manifest(extra: String = "", apk: String = "app-10.apk", versionCode: Int = 10) =
        """{"versionCode":$versionCode,"versionName":"1.2.6","apkUrl":"https://appsite.example/downloads/$apk","releaseNotes":"Hatalar giderildi"$extra}"""

    /**
     * The result arrives from another thread, so the main looper is run until isChecking drops and
     * the dialog has been posted.
     */
    private fun checkDone() = idleUntil { !SelfUpdateCoordinator.isChecking }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Before
    fun setUp() {
        resetAppState()
        ShadowDialog.reset()
    }

    @Test
    fun newerVersionPromptsAndLaterStartsCooldown() {
        UpdateStub.serve(manifest())
        val activity = launch().get()
        checkDone()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.update_available_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("v1.2.6") && message.contains("Hatalar giderildi"))

        // The negative button is pressed, then the check is rerun. The final assertNull expects no
        // new prompt for the same version.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !dialog.isShowing }
        ShadowDialog.reset()
        SelfUpdateCoordinator.checkedInThisProcess = false
        SelfUpdateCoordinator.checkIfEnabled(activity)
        checkDone()
        assertNull(latestDialog())
    }

    @Test
    fun forcedOrNoUpdate() {
        UpdateStub.serve(manifest(versionCode = 9))
        val controller = launch()
        val activity = controller.get()
        checkDone()
        assertNull(latestDialog())
        // A forceUpdate flag and a minSupportedVersionCode of 10 must each give a prompt that
        // can't be cancelled and has no negative button.
        for (extra in listOf(""","forceUpdate":true""", ""","minSupportedVersionCode":10""")) {
            UpdateStub.serve(manifest(extra))
            SelfUpdateCoordinator.checkedInThisProcess = false
            SelfUpdateCoordinator.checkIfEnabled(activity)
            checkDone()
            val dialog = latestDialog()!!
            assertFalse(shadowOf(dialog).isCancelable)
            assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
            dialog.dismiss()
            // The loop waits on the coordinator's flag as well as the dialog, so the next round
            // never starts while a prompt still counts as open.
            idleUntil { !SelfUpdateCoordinator.isDialogShowing }
            ShadowDialog.reset()
        }
        // A prompt open when the page renderer dies comes back on the recreated screen.
        SelfUpdateCoordinator.checkedInThisProcess = false
        SelfUpdateCoordinator.checkIfEnabled(activity)
        checkDone()
        val open = latestDialog()!!
        // The renderer death is simulated here. The test then waits for a new activity instance
        // and expects a new dialog that is showing.
        shadowOf(activity.binding.webView).webViewClient.onRenderProcessGone(activity.binding.webView, null)
        idleUntil { controller.get() !== activity && !SelfUpdateCoordinator.isChecking }
        assertTrue(latestDialog()!!.isShowing && latestDialog() !== open)
    }

    @Test
    fun installAsksForUnknownSourcesThenOpensInstallerOnResume() {
        UpdateStub.serve(manifest())
        val controller = launch()
        val activity = controller.get()
        checkDone()
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !SelfUpdateCoordinator.isDownloading }

        val apk = File(activity.cacheDir, "updates/mivevex-latest.apk")
        assertEquals(apk.absolutePath, SelfUpdateCoordinator.pendingInstallApkPath)
        // Installs from unknown sources are not yet allowed here. So the first activity started is
        // the settings screen, and the APK path is kept pending.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // After installs are allowed, a pause and resume must start the installer through the
        // fileprovider content URI and clear the pending path.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.mivevex.app.fileprovider/updates/mivevex-latest.apk", install.data.toString())
        assertNull(SelfUpdateCoordinator.pendingInstallApkPath)
    }

    @Test
    fun badDownloadsAreNotInstalled() {
        UpdateStub.serve(manifest(versionCode = 9))
        val activity = launch().get()
        checkDone()
        // Robolectric caches a parsed archive by path, so one test reads at most one downloaded APK.
        val cases = listOf(manifest(""","forceUpdate":true,"apkSha256":"${"0".repeat(64)}""""), manifest(apk = "login.html"), manifest(apk = "other-10.apk"))
        // Intents from the launch are dropped, so the assertNull below sees only those started by
        // the loop.
        shadowOf(activity).clearNextStartedActivities()
        for (json in cases) {
            ShadowDialog.reset()
            ShadowToast.reset()
            UpdateStub.serve(json)
            SelfUpdateCoordinator.checkedInThisProcess = false
            SelfUpdateCoordinator.checkIfEnabled(activity)
            checkDone()
            val dialog = latestDialog()!!
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { !SelfUpdateCoordinator.isDownloading }
            // A forced update asks again after a failed download.
            if ("forceUpdate" in json) latestDialog()!!.run { assertTrue(isShowing && this !== dialog); dismiss() }
            assertEquals(json, activity.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(File(activity.cacheDir, "updates/mivevex-latest.apk").exists())
        }
    }

    @Test
    fun olderApkIsDiscardedAndDismissed() {
        // The manifest says 10, but the download is app-8.apk, which this test treats as older. A
        // toast is expected, the cached file deleted and version 10 stored as dismissed.
        UpdateStub.serve(manifest(apk = "app-8.apk"))
        val activity = launch().get()
        checkDone()
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !SelfUpdateCoordinator.isDownloading }
        assertEquals("Güncel sürüm zaten cihazınızda kurulu.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.cacheDir, "updates/mivevex-latest.apk").exists())
        // With -1 as the default, a missing key fails this check.
        assertEquals(10, activity.getSharedPreferences("mivevex_update_prefs", 0).getInt("dismissed_version_code", -1))
    }
}
