/*
 * Returns this app's versionName from PackageManager. The result is an empty string when the
 * context is null or the package lookup throws NameNotFoundException.
 */
package com.callador.peco.update

import android.content.Context
import android.content.pm.PackageManager

class VersionHelper {

    companion object {
        fun getVersionName(context: Context?): String {
            try {
                return if (context != null) {
                    val packagerInfo =
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    packagerInfo.versionName
                } else ""
            } catch (exception: PackageManager.NameNotFoundException) {
                return ""
            }

        }
    }
}
