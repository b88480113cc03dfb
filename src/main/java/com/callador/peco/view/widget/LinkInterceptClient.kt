/*
 * Routes each in-page navigation through loadUrlWithLinkCheck; its Boolean is the override result,
 * where true means the app took the URL.
 */
package com.callador.peco.view.widget

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.callador.peco.web.loadUrlWithLinkCheck

class LinkInterceptClient :WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return loadUrlWithLinkCheck(view!!, url!!)
    }

    /**
     * Newer WebViews call this request overload; it reduces the request to its URL string.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return loadUrlWithLinkCheck(view!!, request!!.url!!.toString())
    }
}
