/*
 * Runs the update APK download on a plain background thread started from onStartCommand and
 * reports through UpdateNotifier. The companion's running flag, shared by every instance, and
 * App's downloadingUpdate are set together before the thread starts and cleared together in
 * download's finally block.
 */
package com.callador.peco.update

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.callador.peco.App
import com.callador.peco.log.logException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads the update APK at the "url" extra into the app's files, posting UpdateNotifier's
 * progress while it reads, then the install notification for the file. One download runs at a
 * time: a start while one runs does nothing. When it ends, failed or not, the app's
 * update-in-progress flag is cleared.
 */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra("url")
        // A missing url or a download already running leaves the request ignored. START_NOT_STICKY
        // stops the system from restarting the service with a null intent after killing it.
        if (url != null && !running) {
            running = true
            App.getInstance().downloadingUpdate = true
            Thread {
                download(url)
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since.
                stopSelf(startId)
            }.start()
        }
        return START_NOT_STICKY
    }

    private fun download(url: String) {
        val notifier = UpdateNotifier(this)
        // The path is the same every time, so a new download overwrites the previous APK.
        val apkFile = File(File(filesDir, "apk"), "update.apk")
        try {
            val request = Request.Builder().url(url).header("User-Agent", App.getInstance().userAgent).build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("APK download: HTTP ${response.code()}")
                }
                val body = response.body()!!
                val total = body.contentLength()
                apkFile.parentFile.mkdirs()
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        // shown starts at -1, so the first chunk always posts a notification, even
                        // at 0%.
                        var shown = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // For example, with a total of 20,000,000 bytes, 8,192 bytes read
                            // gives 0 and 200,000 bytes gives 1. An unknown length, where
                            // contentLength is -1, keeps the value at 0.
                            val progress = if (total > 0) (done * 100 / total).toInt() else 0
                            // Posting only when the percentage changes limits updates to about 101
                            // instead of one per 8 KB buffer.
                            if (progress != shown) {
                                notifier.updateProgress(progress)
                                shown = progress
                            }
                        }
                    }
                }
            }
            notifier.showInstallNotification(apkFile)
        } catch (e: IOException) {
            // A failed download removes its partial file and its progress notification, so nothing
            // points at a truncated APK.
            apkFile.delete()
            notifier.cancelNotification()
            e.logException()
        } finally {
            running = false
            App.getInstance().downloadingUpdate = false
        }
    }

    companion object {
        @Volatile
        private var running = false
    }
}
