/*
 * Drives a single notification through the update flow: an offer to update, then download
 * progress, then a prompt to install. Every method posts under the same NOTIFICATION_ID, so each
 * call replaces the notification already shown, and cancelNotification removes whichever one is
 * showing. All notifications start from createBuilder on one channel. On Android O and later, the
 * init block creates that channel before anything can be posted. The NotificationManager is looked
 * up on first use and cached.
 */
package com.callador.peco.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.config.NotificationIconProvider
import java.io.File

class UpdateNotifier(base: Context) : ContextWrapper(base) {

    /**
     * Set on first use by getNotificationManager; read it only through that method.
     */
    private var notificationManager: NotificationManager? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(CHANNEL_ID, getString(R.string.app_update), NotificationManager.IMPORTANCE_LOW).apply {
                    description = getString(R.string.app_update_new)
                    enableLights(true)
                }
            getNotificationManager().createNotificationChannel(channel)
        }
    }

    // Show UpdateNotification
    fun showUpdateNotification(title: String, content: String, apkUrl: String) {
        // Tapping this notification starts DownloadService with the APK address under the "url"
        // extra.
        val intent = Intent(this, DownloadService::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("url", apkUrl)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its url
        // extra on each call.
        val pendingIntent = PendingIntent.getService(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The given title and content override the app name and text that createBuilder set.
        val builder = createBuilder(content)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)

        getNotificationManager().notify(NOTIFICATION_ID, builder.build())
    }

    fun updateProgress(progress: Int) {
        // progress is passed as the format argument of the progress string.
        val content = getString(R.string.app_update_download_progress, progress)
        val intent =
            PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = createBuilder(content)
            .setProgress(100, progress, false)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(intent)

        getNotificationManager().notify(NOTIFICATION_ID, builder.build())
    }

    private fun createBuilder(content: String): NotificationCompat.Builder {
        // first is decoded as the large icon bitmap; second is used as the small icon resource.
        val iconPair = NotificationIconProvider.getNotificationIcons()
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(content)
            .setSmallIcon(iconPair.second)
            .setLargeIcon(BitmapFactory.decodeResource(App.getInstance().resources, iconPair.first))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
    }

    // Show InstallNotification
    // 点击通进安装程序
    fun showInstallNotification(apkFile: File) {
        val installIntent = ApkInstaller.createInstallIntent(App.getInstance(), apkFile)
        val iconPair = NotificationIconProvider.getNotificationIcons()
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT means repeated calls refresh one
        // PendingIntent with the newest APK intent.
        val contentIntent = PendingIntent.getActivity(
            App.getInstance(), NOTIFICATION_ID, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        getNotificationManager().notify(
            NOTIFICATION_ID,
            createBuilder(getString(R.string.app_update_ready))
                .setContentIntent(contentIntent)
                .setSmallIcon(iconPair.second)
                .build()
        )
    }

    fun cancelNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID)
    }

    private fun getNotificationManager(): NotificationManager {
        if (notificationManager == null) {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager!!
    }

    companion object {
        private val CHANNEL_ID = "dxy_app_update"
        private val NOTIFICATION_ID = 0
    }
}
