/*
 * Robolectric tests of how the app routes between screens. They cover deep links into the main
 * activity, the link resolver, the double-back exit, the options and licences page, and links
 * followed inside the web view. Started activities are not launched; each test reads the intent
 * that was recorded and, where the next screen matters, builds that activity from it.
 */
package com.callador.peco

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.TextView
import com.callador.peco.config.DeepLinkResolver
import com.callador.peco.view.MainActivity
import com.callador.peco.view.movie.MovieDetailsActivity
import com.callador.peco.view.option.OptionSupportActivity
import com.callador.peco.view.widget.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class NavigationTest : ApiTest() {
    /**
     * The Robolectric application, used as the context for intents, strings and assets.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds MainActivity and runs it through setup, with a plain launch intent unless a test
     * passes a link.
     */
    private fun startMain(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun movieLinkOpensItsMovieScreen() {
        val activity = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("peco://movies/3")))
        // nextStartedActivity returns and consumes the recorded start; the details screen is
        // expected with movieId 3, taken from the link's last segment.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(3, started.getIntExtra("movieId", 0))
    }

    @Test
    fun unknownLinkStartsNothingAndTheListShows() {
        val activity = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("peco://tags/3")))
        waitUntil { activity.findViewById<RecyclerView>(R.id.movieList).adapter?.itemCount == 10 }
        // Null here means the main activity started nothing for a tags link and showed its own
        // list instead.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun resolverOpensOnlyMovieLinks() {
        assertEquals(7, DeepLinkResolver.buildDeepLinkIntent(app, Uri.parse("peco://movies/7"))!!.getIntExtra("movieId", 0))
        // Each of these must give null: a web link, an asset file link, a tags link, and a movie
        // link whose id is not a number.
        for (link in listOf("https://example.com/movies/7", "file:///android_asset/licenses.html", "peco://tags/7", "peco://movies/seven")) {
            // The link is passed as the failure message, so a failing case names itself.
            assertNull(link, DeepLinkResolver.buildDeepLinkIntent(app, Uri.parse(link)))
        }
    }

    @Test
    fun backTwiceWithinTwoSecondsCloses() {
        val activity = startMain()
        // Sends a full press and release of the back key, then runs the main looper so any posted
        // work happens.
        fun back() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            ShadowLooper.idleMainLooper()
        }
        back()
        // The first press is expected to show a fragment tagged toast rather than close the
        // screen.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("toast"))
        assertFalse(activity.isFinishing)
        // A real sleep past the two-second window, so the next press counts as a first press
        // again.
        Thread.sleep(2200)
        ShadowLooper.idleMainLooper()
        back()
        assertFalse(activity.isFinishing)
        // A second press inside the window finishes the activity.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun licenseOptionShowsTheLicencesPage() {
        val main = startMain()
        main.findViewById<View>(R.id.option).performClick()
        // The options screen is built from the intent that the option button recorded.
        val options = Robolectric.buildActivity(OptionSupportActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        assertEquals(app.getString(R.string.option), options.supportActionBar!!.title)
        options.findViewById<RecyclerView>(R.id.optionList).findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // This start is read from the application's record, not from the options activity's.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app as Application).nextStartedActivity)
            .setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Licenses")
        // After a title arrives, the page header still shows the loaded URL.
        assertEquals("file:///android_asset/licenses.html", page.findViewById<TextView>(R.id.pageUrl).text.toString())
        assertTrue(app.assets.open("licenses.html").reader().readText().contains("<title>Licenses</title>"))
        var alertAnswered = false
        // The chrome client must handle the alert itself, returning true and confirming the
        // JsResult.
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, null, "hi", JsResult { alertAnswered = true }))
        assertTrue(alertAnswered)

        // The home button in the action bar closes the options screen.
        shadowOf(options).clickMenuItem(android.R.id.home)
        assertTrue(options.isFinishing)
    }

    @Test
    fun webViewHandsAppLinksToTheirScreens() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
            WebViewActivity.createIntent(app, "peco://movies/5")).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        // An app link passed to the web page is not loaded; it starts the movie screen with id 5
        // instead.
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertEquals(5, shadowOf(page).nextStartedActivity.getIntExtra("movieId", 0))

        val client = shadowOf(webView).webViewClient
        // Web links stay in the view and are loaded there; app links make the client return true
        // and open their screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"))
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "peco://movies/6"))
        assertEquals(6, shadowOf(page).nextStartedActivity.getIntExtra("movieId", 0))
    }
}
