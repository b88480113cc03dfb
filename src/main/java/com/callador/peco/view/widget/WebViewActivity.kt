/*
 * Shows a page in a WebView under a toolbar, given the address in the "uri" intent extra that
 * createIntent sets. onCreate wires the toolbar's navigation button to finish and loads the
 * address through loadUrlWithLinkCheck. It then enables JavaScript, installs LinkInterceptClient
 * so later navigations pass the same check, and adds a chrome client that fills the title bar and
 * swallows alerts. onResume logs a page view each time the activity returns to the foreground.
 */
package com.callador.peco.view.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.callador.peco.R
import com.callador.peco.analytics.Analytics
import com.callador.peco.web.loadUrlWithLinkCheck

class WebViewActivity :AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        val uri = intent.getStringExtra("uri")
        if(uri!= null) {
            Analytics.logPageView(uri)
        } else {
            // Falls back to the "webview" label when no address was passed.
            Analytics.logPageView("webview")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val uri = intent.getStringExtra("uri")
        // Without a "uri" extra none of the toolbar or web view setup below runs.
        uri?.let{
            // Defaults to true; createIntent never sets this extra, so a caller must add it to the
            // intent to hide the title.
            val visibleTitle = intent.getBooleanExtra("visibleTitle", true)
            setSupportActionBar(findViewById(R.id.webViewHeader) as Toolbar)
            val actionBar = supportActionBar!!
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            (findViewById(R.id.webViewHeader) as Toolbar).setNavigationOnClickListener(object :View.OnClickListener {
                override fun onClick(view: View?) {
                    finish()
                }
            })

            val web = findViewById(R.id.webView) as WebView
            loadUrlWithLinkCheck(web, uri)
            web.settings.javaScriptEnabled = true
            web.settings.setSupportMultipleWindows(true);
            web.webViewClient = LinkInterceptClient()
            web.webChromeClient = object:WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {

                    if( visibleTitle ){
                        // The URL field shows the address the activity was started with, not the
                        // page loaded after later link navigation.
                        findViewById<TextView>(R.id.pageUrl).let {
                            it.setText(uri)
                        }
                        findViewById<TextView>(R.id.pageTitle).let {
                            it.setText(view?.title)
                        }
                    }


                    super.onReceivedTitle(view, title)
                }



                //this will disable all alerts; the result is confirmed so the page's script goes on
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.confirm()
                    return true
                }
            }
        }
    }

    companion object {
        fun createIntent(context:Context, uri: String) :Intent{
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("uri", uri)
            return intent
        }
    }



    /**
     * Returns true without adding items, so the options menu is empty.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

}
