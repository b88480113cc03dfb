/*
 * Builds an intent for WebViewActivity with the given URI and a title-visibility extra, then
 * starts it from any context.
 */
package com.callador.peco.view.widget

import android.content.Context
import android.content.Intent
import android.net.Uri

class WebViewLauncher {
    companion object {
        fun openWebView(
            context: Context,
            uri: Uri,
            visibleTitle: Boolean,
        ) {
            val intent = WebViewActivity.createIntent(context, uri.toString())
            // Assignment replaces any flags createIntent set, and NEW_TASK lets a non-Activity
            // context start the activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("visibleTitle", visibleTitle)

            context.startActivity(intent)
        }
    }
}
