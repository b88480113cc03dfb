package com.callador.peco.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import com.callador.peco.log.logInfo
import java.io.File
import java.io.IOException

class ApkInstaller {

    companion object {
        fun install(context: Context, apkFile: File) {
            context.startActivity(createInstallIntent(context, apkFile))
        }

        fun createInstallIntent(context: Context, apkFile: File): Intent {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK lets the intent start from a non-Activity context such as the
                // application.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // configured for this authority.
                val fileUri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".update.provider", apkFile
                )
                // The installer runs as another app and needs this grant to read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(
                    getFileUri(apkFile),
                    "application/vnd.android.package-archive"
                )
            }
            return intent
        }

        private fun getFileUri(file: File): Uri {
            logInfo(file.toString())
            try {
                val command = arrayOf("chmod", "644", file.toString())
                // chmod 644 lets other processes, such as the installer, read the file; the
                // process is not waited on, and a launch failure is ignored.
                ProcessBuilder(*command).start()
            } catch (ignored: IOException) {
            }

            val uri = Uri.fromFile(file)
            logInfo(uri.toString())
            return uri
        }
    }
}
