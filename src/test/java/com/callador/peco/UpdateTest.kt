/*
 * Robolectric tests of the in-app update flow. They cover the version check at launch, the update
 * and force-update dialogs, DownloadService fetching the APK into app storage, and the
 * notifications that start the download or offer the install. Tests set the stub server's latest
 * version or force flag, start MainActivity, then press dialog buttons and follow the recorded
 * service or notification intents. download starts the service by hand and waits until
 * App.downloadingUpdate clears, so the assertions after it see the finished file and notification.
 */
package com.callador.peco

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.support.v4.content.FileProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.callador.peco.update.DownloadService
import com.callador.peco.view.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

class UpdateTest : ApiTest() {
    /**
     * Cast to App so the tests can read its downloadingUpdate flag.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Properties with getters are evaluated on each use rather than once when the test object is
     * built.
     */
    private val shadowApp get() = shadowOf(app as Application)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The URL that the update dialog and notifications are expected to pass to DownloadService.
     */
    private val apkUrl get() = server.baseUrl() + "/files/apk/peco-latest.apk"

    @Before
    fun forgetOtherTestsFolders() {
        // FileProvider keeps each authority's roots for the process; every test has its own files.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The newest still-showing MaterialDialog whose title is the given string, or null.
     */
    private fun dialogTitled(title: Int) = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
        .lastOrNull { it.isShowing && it.titleView.text.toString() == app.getString(title) }

    private fun download(intent: Intent) {
        // Creates the service and delivers one start with flags 0 and start id 1, as a
        // startService call would.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        waitUntil { !app.downloadingUpdate }
    }

    @Test
    fun newerVersionDownloadsTheApkAndOffersItsInstall() {
        server.setLatestVersion("1.0.1")
        startMain()
        waitUntil { dialogTitled(R.string.app_update_title) != null }
        val dialog = dialogTitled(R.string.app_update_title)!!
        assertEquals("Peco 1.0.1 is available: bug fixes and improvements.", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()

        val start = shadowApp.nextStartedService
        assertEquals(apkUrl, start.getStringExtra("url"))
        download(start)
        // The download is expected at apk/update.apk under filesDir, byte for byte the same as the
        // stub server's file.
        val apk = File(app.filesDir, "apk/update.apk")
        assertArrayEquals(File("stubs/server/data/apk/peco-latest.apk").readBytes(), apk.readBytes())
        // The install offer is the content intent of notification 0: a view intent on the
        // FileProvider URI for that file.
        val install = shadowOf(notifications.getNotification(0).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.callador.peco.update.provider/apk/update.apk", install.data.toString())
    }

    @Test
    fun laterPostsTheUpdateNotification() {
        server.setLatestVersion("1.0.1")
        startMain()
        waitUntil { dialogTitled(R.string.app_update_title) != null }
        dialogTitled(R.string.app_update_title)!!.getActionButton(DialogAction.NEGATIVE).performClick()
        // Runs the work the Later button posts, so its notification exists before it is read.
        ShadowLooper.idleMainLooper()

        val start = shadowOf(notifications.getNotification(0).contentIntent).savedIntent
        assertEquals(DownloadService::class.java.name, start.component!!.className)
        assertEquals(apkUrl, start.getStringExtra("url"))
        // Later must only post the notification, not start the download.
        assertNull(shadowApp.nextStartedService)
    }

    @Test
    fun sameVersionOffersNothing() {
        startMain()
        // Waits until every dialog, the loading one included, has closed before checking that no
        // update offer appeared.
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertNull(dialogTitled(R.string.app_update_title))
    }

    @Test
    fun versionsCompareByTheNumberInEachPart() {
        // Edits the package info Robolectric reports for the app, setting its installed
        // versionName.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.versionName = "1.10"
        // Compared part by part as numbers, 1.10 is newer than 1.9.1 because 10 beats 9, so
        // nothing is offered; compared as text it would lose.
        server.setLatestVersion("1.9.1")
        startMain()
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertNull(dialogTitled(R.string.app_update_title))

        installed.versionName = "1.2.10"
        // 1.3.0 beats 1.2.10 on the second part, 3 against 2, so the offer appears.
        server.setLatestVersion("1.3.0")
        startMain()
        waitUntil { dialogTitled(R.string.app_update_title) != null }
    }

    @Test
    fun forceUpdateHeaderOffersTheDownloadWithoutCancel() {
        server.setForceUpdate(true)
        startMain()
        waitUntil { dialogTitled(R.string.update_title) != null }
        dialogTitled(R.string.update_title)!!.getActionButton(DialogAction.POSITIVE).performClick()
        // The service start may come after the click returns, so the test peeks for it without
        // consuming it.
        waitUntil { shadowApp.peekNextStartedService() != null }
        assertEquals(apkUrl, shadowApp.nextStartedService.getStringExtra("url"))
    }

    @Test
    fun failedDownloadPostsNoInstallAndLetsALaterTryRun() {
        // A URL the stub server does not have, so this download fails.
        val intent = Intent(app, DownloadService::class.java).putExtra("url", "$apkUrl.missing")
        download(intent)
        assertNull(notifications.getNotification(0))
        assertFalse(File(app.filesDir, "apk/update.apk").exists())

        // putExtra replaces the url extra; the retry can only run if the failed run cleared
        // downloadingUpdate.
        download(intent.putExtra("url", apkUrl))
        assertEquals(app.getString(R.string.app_update_ready),
            shadowOf(notifications.getNotification(0)).contentText.toString())
    }
}
