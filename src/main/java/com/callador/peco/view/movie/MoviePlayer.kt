package com.callador.peco.view.movie

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.af
import com.google.android.exoplayer2.ag
import com.google.android.exoplayer2.h.c.j
import com.google.android.exoplayer2.h.i
import com.google.android.exoplayer2.h.q
import com.google.android.exoplayer2.h_2
import com.google.android.exoplayer2.j.g
import com.google.android.exoplayer2.j_2
import com.google.android.exoplayer2.k.l
import com.google.android.exoplayer2.k.n
import com.google.android.exoplayer2.l.x
import com.google.android.exoplayer2.w
import com.google.android.exoplayer2.y
import com.callador.peco.App
import com.callador.peco.a.Analytics
import com.callador.peco.logging.logInfo
import com.callador.peco.model.Movie
import java.io.IOException
import java.util.Date

class MoviePlayer(context: Context, private val movie: Movie) : y.b_2 {

    var exoPlayer: af? = null
        private set

    private var playStartTime: Date? = null

    private var accumulatedSeconds = 0

    val watchedSeconds: Int
        get() {
            val exoPlayer = exoPlayer ?: return accumulatedSeconds
            val playStartTime = playStartTime ?: return accumulatedSeconds
            // Time since playStartTime counts only while b() returns true.
            if (!exoPlayer.b()) return accumulatedSeconds

            // Whole seconds, truncated: 30 accumulated plus 12.7s since playStartTime gives 42.
            return accumulatedSeconds + ((Date().time - playStartTime.time) / 1000).toInt()
        }

    val progress: Double
        get() {
            exoPlayer ?: return 0.0

            return exoPlayer?.let {
                // Division is skipped when k() returns this value; e.g. l()=1234, k()=5000 gives
                // 0.25 after rounding to two places.
                if (it.k() != -9223372036854775807L) {
                    (Math.round(it.l().toDouble() / it.k().toDouble() * 100.0) / 100.0)
                } else {
                    0.0
                }
            } ?: 0.0
        }

    var onBuffering: () -> Unit = {}
    var onFirstFrame: () -> Unit = {}
    var onEnded: () -> Unit = {}

    var isFirstFrameRendered = false
        private set

    /**
     * One meter instance is shared by track selection, the data sources and the media source
     * factory.
     */
    private val bandwidthMeter = l()

    init {
        exoPlayer = j_2.a(
                context,
                com.google.android.exoplayer2.j.c_2(com.google.android.exoplayer2.j.a_2.a_3(bandwidthMeter)))

        // Registered once here; a(playWhenReady, playbackState) drives the timing and the
        // callbacks.
        exoPlayer?.a(this)
    }

    fun prepare() {
        exoPlayer?.a(buildMediaSource(movie, ""))
    }

    fun release() {
        // A second release returns here, so calling it twice is harmless.
        exoPlayer ?: return

        exoPlayer?.f()
        exoPlayer = null
    }

    fun setMuted(muted: Boolean) {
        // Must be called before release, since exoPlayer is null afterwards and !! throws.
        exoPlayer!!.a(if (muted) 0f else 1f)
    }

    private fun buildMediaSource(movie: Movie, source: String): j {
        val uri = Uri.parse(movie.movieUrl)

        val type = x.b(uri)
        // Only checked when JVM assertions are enabled; otherwise other types proceed.
        assert(type == 2) { "unexpected movie type" }

        val userAgent = App.instance.userAgent2
        val dataSourceFactory = MovieDataSourceFactory(userAgent, bandwidthMeter, mapOf("Referer" to "7a9081da0cb316f651e55a7b2c5df181"))

        val mediaSourceFactory = n(App.instance, bandwidthMeter, dataSourceFactory)

        // Logger callbacks are posted to the main thread.
        val handler = Handler(Looper.getMainLooper())

        val logger = MovieLoadEventLogger()

        return j(uri, mediaSourceFactory, handler, logger)
    }

    private class MovieLoadEventLogger : com.google.android.exoplayer2.h.j {
        override fun a(windowIndex: Int, mediaPeriodId: i.a_2?, loadEventInfo: com.google.android.exoplayer2.h.j.b_2?, mediaLoadData: com.google.android.exoplayer2.h.j.c_2?) {
            logInfo("onLoadStarted")
        }

        override fun b(windowIndex: Int, mediaPeriodId: i.a_2?, loadEventInfo: com.google.android.exoplayer2.h.j.b_2?, mediaLoadData: com.google.android.exoplayer2.h.j.c_2?) {
            logInfo("onLoadCompleted")
        }

        override fun c(windowIndex: Int, mediaPeriodId: i.a_2?, loadEventInfo: com.google.android.exoplayer2.h.j.b_2?, mediaLoadData: com.google.android.exoplayer2.h.j.c_2?) {
            logInfo("onLoadCanceled")
        }

        override fun a(windowIndex: Int, mediaPeriodId: i.a_2?, loadEventInfo: com.google.android.exoplayer2.h.j.b_2?, mediaLoadData: com.google.android.exoplayer2.h.j.c_2?, error: IOException?, wasCanceled: Boolean) {
            logInfo("onLoadError")
        }

        override fun a(windowIndex: Int, mediaPeriodId: i.a_2?, mediaLoadData: com.google.android.exoplayer2.h.j.c_2?) {
            logInfo("onDownstreamFormatChanged")
        }

        override fun a(windowIndex: Int, mediaPeriodId: i.a_2?) {
            logInfo("onMediaPeriodCreated")
        }

        override fun b(windowIndex: Int, mediaPeriodId: i.a_2?) {
            logInfo("onMediaPeriodReleased")
        }

        override fun c(windowIndex: Int, mediaPeriodId: i.a_2?) {
            logInfo("onReadingStarted")
        }
    }

    override fun a(playWhenReady: Boolean, playbackState: Int) {
        // Unlike onFirstFrame, onEnded has no once-only guard and runs each time state 4 is
        // reported.
        if (playbackState == 4) {
            onEnded()
        }

        if (playbackState == 3) {
            // onFirstFrame fires once per player, even if state 3 is reached again later.
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
                onFirstFrame()
            }

            if (playWhenReady) {
                Analytics.onPlay(movie.id)
                // Restarted on every play, so each span is timed from its own start.
                playStartTime = Date()
            } else {
                Analytics.onPause(movie.id)
                playStartTime?.let {
                    accumulatedSeconds = watchedSeconds + (Date().time - it.time).div(1000).toInt()
                }
            }
        }
    }

    override fun a() {}

    override fun a(empty: Boolean) {}

    override fun a_(repeatMode: Int) {}

    override fun b(shuffleModeEnabled: Boolean) {}

    override fun b(reason: Int) {}

    override fun a(error: h_2?) {}

    override fun a(parameters: w?) {}

    override fun a(timeline: ag?, manifest: Any?, reason: Int) {}

    override fun a(trackGroups: q?, trackSelections: g?) {}
}
