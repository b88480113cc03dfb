/*
 * Drives the movie screens end to end against the local server from ApiTest: loading, the details
 * pager, playback, analytics, watched state, swipe-to-close, Adjust tokens and the favourites
 * list. The helpers build movies that point at the server's files and details activities that show
 * them. They reach each page's player through the pager's fragment tag and by reflection on
 * MovieDetailFragment's private player field. Most steps use waitUntil because loading and
 * playback run on real threads.
 */
package com.callador.peco

import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.IActivityHandler
import com.callador.peco.config.PreferencesHolder
import com.callador.peco.config.WatchedMovies
import com.callador.peco.event.RestorePlayerEvent
import com.callador.peco.model.Movie
import com.callador.peco.view.MainActivity
import com.callador.peco.view.home.MoviesFragment
import com.callador.peco.view.movie.MovieDetailFragment
import com.callador.peco.view.movie.MovieDetailsActivity
import com.callador.peco.view.movie.MoviePlayer
import com.callador.peco.view.movie.MoviePlayerView
import com.callador.peco.view.option.OptionSupportActivity
import com.google.android.exoplayer2.Player
import com.tendcloud.tenddata.TCAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

class MovieScreenTest : ApiTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The sixth argument, 4, is the duration; the stream and poster URLs sit on the server under
     * the movie id.
     */
    private fun movie(id: Int) = Movie(id, "Movie $id", "", server.baseUrl() + "/files/hls/$id/index.m3u8",
        "", 4, server.baseUrl() + "/files/images/poster-$id.png", hashMapOf())

    private fun details(vararg movies: Movie) = Robolectric.buildActivity(MovieDetailsActivity::class.java,
        android.content.Intent(app, MovieDetailsActivity::class.java).putExtra("items", arrayOf(*movies)))

    /**
     * FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, and the lookup
     * returns null until that page exists.
     */
    private fun MovieDetailsActivity.page(index: Int) = supportFragmentManager
        .findFragmentByTag("android:switcher:${R.id.moviesPager}:$index") as MovieDetailFragment?

    private fun MovieDetailsActivity.player(index: Int) = page(index)?.let {
        (MovieDetailFragment::class.java.getDeclaredField("player").apply { isAccessible = true }.get(it) as MoviePlayer?)?.player
    }

    private fun MovieDetailsActivity.waitReady(index: Int) = waitUntil(15) { player(index)?.playbackState == Player.STATE_READY }

    @Test
    fun tappedMoviePlaysThroughItsRelatedMovies() {
        TCAgent.events.clear()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.movieList)
        // The first page of the main list holds 10 movies. Tapping row 0 records an intent, which
        // Robolectric hands back as the next started activity.
        waitUntil { list.adapter?.itemCount == 10 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = Robolectric.buildActivity(MovieDetailsActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val pager = details.findViewById<ViewPager>(R.id.moviesPager)
        waitUntil { pager.adapter?.count == 5 }

        details.waitReady(0)
        // Posting runs the subscribers on this thread, and EventBus reports any exception they
        // throw as a SubscriberExceptionEvent. An empty list therefore means no subscriber to
        // RestorePlayerEvent threw.
        val failures = FailedDeliveries().also { EventBus.getDefault().register(it) }
        EventBus.getDefault().post(RestorePlayerEvent())
        EventBus.getDefault().unregister(failures)
        assertEquals(listOf<Throwable>(), failures.errors)
        val player = details.player(0)!!
        val page = details.page(0)!!.view!!
        page.findViewById<View>(R.id.startPauseButton).performClick()
        assertFalse(player.playWhenReady)
        player.seekTo(1234)
        // The seek counts as settled only when the player is ready again at exactly 1234 ms, and
        // progress is then compared with no tolerance.
        waitUntil { player.playbackState == Player.STATE_READY && player.currentPosition == 1234L }
        val moviePlayer = MovieDetailFragment::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(details.page(0)) as MoviePlayer
        assertEquals(0.31, moviePlayer.progress, 0.0)
        page.findViewById<View>(R.id.startPauseButton).performClick()
        assertTrue(player.playWhenReady)
        // After one tap on the mute icon, the saved setting must read unmuted and the player's
        // volume must be full.
        page.findViewById<View>(R.id.muteIcon).performClick()
        assertFalse(PreferencesHolder.isMovieMuted)
        assertEquals(1f, player.volume)

        val label = page.findViewById<TextView>(R.id.moviePosition)
        // The position label must read 00:02 and then 00:01 before playback ends and the pager
        // moves to the second page.
        waitUntil { label.text.toString() == "00:02" }
        waitUntil { label.text.toString() == "00:01" }
        waitUntil { pager.currentItem == 1 }
        // Finishing movie 1 marks it watched, counts a play and sends a record containing its id
        // to the server.
        assertTrue(WatchedMovies.instance.isWatched(1))
        assertTrue(PreferencesHolder.playCount >= 1)
        waitUntil { server.kinesisRecords().any { it.contains("\"owned_movie_id\":1") } }
        // Of movie 1's events, those whose id starts with p must be p0, p25, p50 and p75, once
        // each and in that order.
        val rates = TCAgent.events.filter { (it["parameters"] as Map<*, *>)["movie_id"] == 1 }.map { it["id"] }
        assertEquals(listOf("p0", "p25", "p50", "p75"), rates.filter { it.toString().startsWith("p") })

        // Each remaining page is jumped to 100 ms before its end so the pager advances. After the
        // fifth movie the activity finishes instead.
        for (index in 1..4) {
            details.waitReady(index)
            details.player(index)!!.seekTo(details.player(index)!!.duration - 100)
            waitUntil { details.isFinishing || pager.currentItem == index + 1 }
        }
        assertTrue(details.isFinishing)

        // A fresh main screen must show the watched overlay on row 0, the tapped movie, and hide
        // it on row 9.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.movieList)
        waitUntil { again.adapter?.itemCount == 10 }
        fun overlay(position: Int) = again.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<View>(R.id.watchedOverlay).visibility
        assertEquals(View.VISIBLE, overlay(0))
        again.scrollToPosition(9)
        waitUntil { again.findViewHolderForAdapterPosition(9) != null }
        assertEquals(View.INVISIBLE, overlay(9))
    }

    @Test
    fun watchedSecondsCountOnlyWhilePlaying() {
        val player = MoviePlayer(app, movie(1))
        player.player!!.playWhenReady = true
        // Ready with playWhenReady true starts a watched span; the two sleeps of 1.1 s and 1 s
        // must count as 2 seconds.
        player.onPlayerStateChanged(true, Player.STATE_READY)
        Thread.sleep(1100)
        // Ready again after a rebuffer: the running span goes on.
        player.onPlayerStateChanged(true, Player.STATE_READY)
        Thread.sleep(1000)
        assertEquals(2, player.watchedSeconds)
        player.player!!.playWhenReady = false
        // Pausing ends the span, so the second that follows adds nothing.
        player.onPlayerStateChanged(false, Player.STATE_READY)
        Thread.sleep(1000)
        // Ready again after a seek while paused adds nothing.
        player.onPlayerStateChanged(false, Player.STATE_READY)
        assertEquals(2, player.watchedSeconds)
        player.release()
    }

    @Test
    fun playerViewFitsASquareVideoInsideATallView() {
        val view = details(movie(99)).setup().get().findViewById<MoviePlayerView>(R.id.playerView)
        // With an exactly 1080 by 1920 view, a 720 by 720 video must size the texture to 1080 by
        // 1080, filling the width and keeping it square.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.onVideoSizeChanged(720, 720, 0, 1f)
        val texture = view.findViewById<View>(R.id.texture_view).layoutParams
        assertEquals(1080 to 1080, texture.width to texture.height)
    }

    class FailedDeliveries {
        val errors = mutableListOf<Throwable>()

        @Subscribe
        fun onFailure(event: SubscriberExceptionEvent) {
            errors.add(event.throwable)
        }
    }

    @Test
    fun swipeDownPastOneHundredDpCloses() {
        val density = app.resources.displayMetrics.density
        // Each distance in dp gets a new activity, and density turns it into pixels: at density
        // 2.0 the 110 dp drag ends 220 px below the start. 90 dp must leave the activity open, and
        // 110 dp must close it, sent as ten equal moves.
        for ((distance, closes) in listOf(90 to false, 110 to true)) {
            val activity = details(movie(1)).setup().get()
            val start = SystemClock.uptimeMillis()
            fun touch(action: Int, y: Float) = activity.dispatchTouchEvent(
                MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 100f, y, 0))
            touch(MotionEvent.ACTION_DOWN, 100f)
            for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 100f + distance * density * step / 10)
            touch(MotionEvent.ACTION_UP, 100f + distance * density)
            assertEquals("$distance dp", closes, activity.isFinishing)
        }
    }

    @Test
    fun adjustEventsFireByPlayCount() {
        val tracked = mutableListOf<String>()
        // The proxy implements IActivityHandler. A trackEvent call records the event's private
        // eventToken by reflection; methods returning boolean get false, and all others get null.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityHandler::class.java)) { _, method, args ->
            if (method.name == "trackEvent") tracked.add((args[0] as AdjustEvent).javaClass.getDeclaredField("eventToken")
                .apply { isAccessible = true }.get(args[0]) as String)
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        // Replacing the default Adjust instance's private activityHandler sends the events to the
        // list instead of to the SDK's own handler.
        Adjust.getDefaultInstance().javaClass.getDeclaredField("activityHandler").apply { isAccessible = true }
            .set(Adjust.getDefaultInstance(), handler)
        val preferences = app.getSharedPreferences("peco", 0)
        // For 0 plays no event is expected, for 1 play one token, and for 50 plays that token plus
        // a second one.
        for ((plays, events) in listOf(0 to listOf(), 1 to listOf("hvvm5q"), 50 to listOf("hvvm5q", "gdgsl3"))) {
            tracked.clear()
            preferences.edit().putInt("playCount", plays).commit()
            // A movie the stand-in lacks never plays, so the count stays as set.
            details(movie(99)).setup().destroy()
            assertEquals("$plays plays", events, tracked)
        }
    }

    @Test
    fun favouriteListPassesAtMostTenMoviesFromTheTapped() {
        val host = Robolectric.buildActivity(OptionSupportActivity::class.java).setup().get()
        val fragment = MoviesFragment.newInstance(MoviesFragment.ListType.FAVORITE)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.movieList)
        // The first load brings 10 favourites, and scrolling to row 9 loads the next 10.
        waitUntil { list.adapter?.itemCount == 10 }
        list.scrollToPosition(9)
        waitUntil { list.adapter?.itemCount == 20 }
        // Tapping position 3 passes ids 4 to 13, ten movies starting from the tapped one. Position
        // 15 passes ids 16 to 20, since only five remain.
        for ((position, ids) in listOf(3 to (4..13).toList(), 15 to (16..20).toList())) {
            fragment.onMovieClick(null, position)
            val items = shadowOf(host).nextStartedActivity.getSerializableExtra("items") as Array<*>
            assertEquals(ids, items.map { (it as Movie).id })
        }
    }
}
