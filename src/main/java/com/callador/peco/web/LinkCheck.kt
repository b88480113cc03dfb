/*
 * Lets a web view hand the app's own peco links to native screens instead of loading them as
 * pages.
 */
package com.callador.peco.web

import android.net.Uri
import android.webkit.WebView
import com.callador.peco.config.DeepLinkResolver

/**
 * Loads the page in the view, unless the address is one of the app's own links: then the screen
 * DeepLinkResolver builds for it starts instead. Returns whether the app took the link.
 */
fun loadUrlWithLinkCheck(webView: WebView, url: String): Boolean {
    val intent = DeepLinkResolver.buildDeepLinkIntent(webView.context, Uri.parse(url))
    if (intent != null) {
        webView.context.startActivity(intent)
        return true
    }
    // Every other address, web ones included, loads in place, and the false result tells the
    // caller that the app did not take the link.
    webView.loadUrl(url)
    return false
}
