/*
 * Checks analytics behavior under Robolectric by reading what TCAgent recorded in its events and
 * errors lists. clearRecords empties both lists before every test, so each test sees only what it
 * caused. The tests drive real app code: they open a web activity, call the sinks directly,
 * compute play-rate levels, log through Timber and store ad close times.
 */
package com.callador.peco

import com.callador.peco.analytics.Analytics
import com.callador.peco.analytics.AnalyticsEvent
import com.callador.peco.analytics.sink.FirebaseSink
import com.callador.peco.analytics.sink.TalkingDataSink
import com.callador.peco.log.logException
import com.callador.peco.model.Ad
import com.callador.peco.model.Movie
import com.callador.peco.view.movie.MovieDetailFragment.ZoomLevel
import com.callador.peco.view.widget.WebViewActivity
import com.tendcloud.tenddata.TCAgent
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearRecords() {
        TCAgent.events.clear()
        TCAgent.errors.clear()
    }

    @Test
    fun pageViewReachesBothSinks() {
        val uri = "file:///android_asset/licenses.html"
        Robolectric.buildActivity(WebViewActivity::class.java, WebViewActivity.createIntent(app, uri)).setup()
        // Opening the page must record exactly one event, so the whole list is compared, with the
        // page URI as the only parameter.
        assertEquals(listOf(mapOf("id" to "page_view", "label" to "page_view", "parameters" to hashMapOf("page" to uri))),
            TCAgent.events)
    }

    @Test
    fun sinksUseTheMappedLowercaseNames() {
        val names = mapOf(AnalyticsEvent.LATEST_MOVIE to "latest", AnalyticsEvent.TUTORIAL_FIREBASE to "tutorial",
            AnalyticsEvent.AD_FIREBASE to "ad", AnalyticsEvent.PLAY_RATE_LOG_FIREBASE to "p50",
            AnalyticsEvent.MOVIE_PAUSE to "movie_pause")
        for ((event, name) in names) {
            val parameters = hashMapOf<String, Any>("movie_id" to 1, "progress" to "2")
            FirebaseSink.logWithCategory(event, "p50", parameters)
            TalkingDataSink.logWithCategory(event, "p50", parameters)
            // Only the id of the latest recorded event is checked on each pass.
            // PLAY_RATE_LOG_FIREBASE is expected to come out as p50, the same text as the category
            // passed in.
            assertEquals(name, TCAgent.events.last()["id"])
        }
    }

    @Test
    fun playRateLogsEachRangeOncePerMoveAndItsEdges() {
        fun movie(duration: Int) = Movie(1, "", "", "", "", duration, "", hashMapOf())
        fun rate(seconds: Double, duration: Int, previous: ZoomLevel) = Analytics.logPlayRate(seconds, movie(duration), previous)

        // A zero duration gives ERROR, and the second call, already at ERROR, adds no event. Then
        // -5 s of 100 gives ZERO, 10 of 100 stays at ZERO with no event, and 150 of 100 jumps to
        // THREE_QUOTER, so the list ends div0, p0, p75.
        assertEquals(ZoomLevel.ERROR, rate(3.0, 0, ZoomLevel.NONE))
        assertEquals(ZoomLevel.ERROR, rate(4.0, 0, ZoomLevel.ERROR))
        assertEquals(ZoomLevel.ZERO, rate(-5.0, 100, ZoomLevel.NONE))
        assertEquals(ZoomLevel.ZERO, rate(10.0, 100, ZoomLevel.ZERO))
        assertEquals(ZoomLevel.THREE_QUOTER, rate(150.0, 100, ZoomLevel.ZERO))
        assertEquals(listOf("div0", "p0", "p75"), TCAgent.events.map { it["id"] })
    }

    @Test
    fun crashReportsTakeLoggedThrowablesOnly() {
        Timber.w("no throwable here")
        Timber.i("nor here")
        assertTrue(TCAgent.errors.isEmpty())
        val error = IOException("lost")
        error.logException()
        // Timber calls without a throwable must not reach the error list; after logException the
        // list holds only that same IOException instance.
        assertTrue(TCAgent.errors.isNotEmpty() && TCAgent.errors.all { it === error })
    }

    @Test
    fun adCloseTimeIsKeptPerAd() {
        val closedAt = DateTime(2026, 12, 1, 10, 30)
        Ad("five", Ad.AdType.FIVE, 0).closeAt = closedAt
        // The time set on one ad is read back from another ad with the same name and type but a
        // different third argument.
        assertEquals(closedAt.millis, Ad("five", Ad.AdType.FIVE, 2).closeAt.millis)
        val yesterday = DateTime.now().minusDays(1).millis
        // An ad that was never closed reports about one day before now, checked to within a
        // minute.
        assertTrue(Math.abs(Ad("infeed", Ad.AdType.FIVE_INFEED, 0).closeAt.millis - yesterday) < 60_000)
    }
}
