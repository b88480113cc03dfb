/*
 * Wraps an ExoPlayer instance for one movie: it streams the movie's HLS URL, reports playback
 * state to callbacks and analytics, and keeps a running count of seconds actually watched. The
 * constructor builds the player and registers this object as its listener, and prepare() then
 * loads a media source built by buildMediaSource. Watched time is kept as closed spans in
 * accumulatedSeconds plus an open span from playStartTime, both updated only in
 * onPlayerStateChanged. After release() the player reference is null, and most members fall back
 * to stored values or do nothing.
 */
package com.callador.peco.view.movie

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.callador.peco.App
import com.callador.peco.analytics.Analytics
import com.callador.peco.log.logInfo
import com.callador.peco.model.Movie
import java.io.IOException
import java.util.Date

class MoviePlayer(context: Context, private val movie: Movie) : Player.EventListener {

    /**
     * Null only after release(); each member checks it before use, except setMuted.
     */
    var exoPlayer: SimpleExoPlayer? = null
        private set

    val player: SimpleExoPlayer?
        get() = exoPlayer

    /**
     * Start of the current playing span, or null while no span is open.
     */
    private var playStartTime: Date? = null

    /**
     * Whole seconds from spans already closed by a pause.
     */
    private var accumulatedSeconds = 0

    val watchedSeconds: Int
        get() {
            val exoPlayer = exoPlayer ?: return accumulatedSeconds
            val playStartTime = playStartTime ?: return accumulatedSeconds
            // Time since playStartTime counts only while getPlayWhenReady() returns true.
            if (!exoPlayer.getPlayWhenReady()) return accumulatedSeconds

            // Integer division drops partial seconds, e.g. 30 accumulated plus a span begun 12.5 s
            // ago gives 42.
            return accumulatedSeconds + ((Date().time - playStartTime.time) / 1000).toInt()
        }

    val progress: Double
        get() {
            exoPlayer ?: return 0.0

            return exoPlayer?.let {
                // Division is skipped when the duration is unset; e.g. position 1234, duration 5000 gives
                // 0.25 after rounding to two places.
                if (it.getDuration() != C.TIME_UNSET) {
                    (Math.round(it.getCurrentPosition().toDouble() / it.getDuration().toDouble() * 100.0) / 100.0)
                } else {
                    0.0
                }
            } ?: 0.0
        }

    /**
     * These default to no-ops and are called only from onPlayerStateChanged, so set them before
     * prepare() to catch the first state changes.
     */
    var onBuffering: () -> Unit = {}
    var onFirstFrame: () -> Unit = {}
    var onEnded: () -> Unit = {}

    /**
     * Set on the first STATE_READY report and never reset.
     */
    var isFirstFrameRendered = false
        private set

    /**
     * One meter is given to the player builder and also, as the transfer listener, to each HTTP
     * data source, so it measures the movie's own downloads.
     */
    private val bandwidthMeter = DefaultBandwidthMeter()

    init {
        exoPlayer = SimpleExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).setTrackSelector(
                DefaultTrackSelector(AdaptiveTrackSelection.Factory())).build()

        // Registered once here; onPlayerStateChanged(playWhenReady, playbackState) drives the
        // timing and the callbacks.
        exoPlayer?.addListener(this)
    }

    fun prepare() {
        // A new media source is built on each call; after release() this does nothing.
        exoPlayer?.prepare(buildMediaSource(movie, ""))
    }

    fun release() {
        exoPlayer ?: return

        // Once this runs, watchedSeconds returns only closed spans and progress returns 0.0.
        exoPlayer?.release()
        exoPlayer = null
    }

    fun setMuted(muted: Boolean) {
        // The non-null assertion makes this throw if called after release().
        exoPlayer!!.setVolume(if (muted) 0f else 1f)
    }

    private fun buildMediaSource(movie: Movie, source: String): HlsMediaSource {
        val uri = Uri.parse(movie.movieUrl)

        val type = Util.inferContentType(uri)
        assert(type == C.TYPE_HLS) { "unexpected movie type" }

        val userAgent = App.getInstance().userAgent
        // MovieDataSourceFactory adds this header map to the request properties of each HTTP data
        // source it creates.
        val dataSourceFactory = MovieDataSourceFactory(userAgent, bandwidthMeter, mapOf("Referer" to "7a9081da0cb316f651e55a7b2c5df181"))

        // The HTTP factory is wrapped here so the default factory can handle any URI that is not
        // fetched over HTTP.
        val mediaSourceFactory = DefaultDataSourceFactory(App.getInstance(), bandwidthMeter, dataSourceFactory)

        // Load events are posted through a main-looper handler, so the logger runs on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())

        val logger = MovieLoadEventLogger()

        return HlsMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(uri)).apply { addEventListener(handler, logger) }
    }

    /**
     * Logs only the name of each load event; all arguments, including the load error, are ignored.
     */
    private class MovieLoadEventLogger : MediaSourceEventListener {
        override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            logInfo("onLoadStarted")
        }

        override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            logInfo("onLoadCompleted")
        }

        override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            logInfo("onLoadCanceled")
        }

        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
            logInfo("onLoadError")
        }

        override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, mediaLoadData: MediaLoadData) {
            logInfo("onDownstreamFormatChanged")
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Unlike onFirstFrame, onEnded has no once-only guard and runs each time STATE_ENDED is
        // reported.
        if (playbackState == Player.STATE_ENDED) {
            onEnded()
        }

        if (playbackState == Player.STATE_READY) {
            // onFirstFrame fires once per player, even if STATE_READY is reached again later.
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
                onFirstFrame()
            }

            if (playWhenReady) {
                // Ready again while playing (after a rebuffer) keeps the running span and its start.
                if (playStartTime == null) {
                    // The restart event is logged each time a span opens, including the first
                    // start of playback.
                    Analytics.logMovieRestart(movie.id)
                    playStartTime = Date()
                }
            } else {
                // The pause event is logged on each ready-while-paused report, even when no span
                // was open.
                Analytics.logMoviePause(movie.id)
                playStartTime?.let {
                    // When playWhenReady is false, watchedSeconds returns accumulatedSeconds, so
                    // this adds the span once; e.g. 30 accumulated and a 20 s span give 50.
                    accumulatedSeconds = watchedSeconds + (Date().time - it.time).div(1000).toInt()
                }
                // The span is closed, so ready again while paused (after a seek) adds nothing.
                playStartTime = null
            }
        }
    }

    /**
     * The remaining listener methods are empty; only onPlayerStateChanged acts on player events.
     */
    override fun onSeekProcessed() {}

    override fun onLoadingChanged(empty: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onPlayerError(error: ExoPlaybackException) {}

    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {}

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
}
