/*
 * Tracks playback of a movie. A shared Flowable ticks every 100 ms, and each tick reads the
 * position through the supplied function, converts it to seconds and passes it to
 * Analytics.logPlayRate, which returns the next marking state. Construction builds the tick stream
 * and loads the marking sound into a SoundPool, and releaseSoundPool frees that pool. resetTicks
 * replaces the stream, so callers must read ticks again afterwards.
 */
package com.callador.peco.presenter

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import com.google.android.exoplayer2.util.Util
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.analytics.Analytics
import com.callador.peco.model.Movie
import com.callador.peco.view.movie.MovieDetailFragment
import io.reactivex.functions.Consumer
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.disposables.Disposable
import com.trello.rxlifecycle2.components.support.RxFragment
import java.util.Formatter
import java.util.Locale
import kotlin.math.max

/**
 * This tracks the time a [Movie] has been playing, emitting "ticks" every 100 ms,
 * a period suitable for updating UI elements.
 */
class MovieProgressTracker (
    val movie: Movie,
    private val fragment: RxFragment,
    private val currentMoviePosition: () -> Long
) {

    private object TickSource : FlowableOnSubscribe<Unit> {
        override fun subscribe(emitter: FlowableEmitter<Unit>) {
            // Handler() binds to the looper of the subscribing thread, so subscription must happen
            // on a thread with a looper, such as the main thread.
            val handler = Handler()
            val runnable = object : Runnable {
                override fun run() {
                    // Reposting before emitting keeps the 100 ms cadence going; the loop only
                    // stops when dispose removes the pending callback.
                    handler.postDelayed(this, 100)
                    emitter.onNext(Unit)
                }
            }
            // The first tick fires as soon as the looper runs it, not after 100 ms.
            handler.post(runnable)

            emitter.setDisposable(object : Disposable {
                var disposed = false
                override fun isDisposed() = disposed

                override fun dispose() {
                    handler.removeCallbacks(runnable)
                    disposed = true
                }
            })
        }
    }

    /**
     * Replaced by resetTicks; earlier subscribers stay on the old stream.
     */
    lateinit var ticks: Flowable<Unit>
        private set
    private var soundPool: SoundPool? = null
    private var markingSoundId: Int? = null

    private var reachedThreshold = false
    private var markingState = MovieDetailFragment.ZoomLevel.NONE

    /**
     * Buffer and formatter are reused by every formatTime call, so formatTime should be called
     * from one thread only.
     */
    private val timeBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    init {
        resetTicks()
        loadMarkingSound(App.getInstance().applicationContext)
    }

    fun resetTicks() {
        ticks = createTicks()
    }

    fun formatTime(time: Long): String = Util.getStringForTime(timeBuilder, timeFormatter, time)

    fun releaseSoundPool() {
        soundPool?.release()
        soundPool = null
    }

    /**
     * LATEST keeps only the newest tick when a subscriber lags, and share makes all subscribers
     * use one handler loop, so the doOnNext work runs once per tick however many subscribe.
     */
    private fun createTicks() =
        Flowable.create(TickSource, BackpressureStrategy.LATEST)
            .doOnNext(Consumer<Unit> { _ ->
                val position = max(0L, currentMoviePosition())
                val seconds = position.toDouble() / 1000

                if (seconds.toInt() >= 3 && !reachedThreshold) {
                    reachedThreshold = true
                }

                // markingState is threaded through each call, so logPlayRate sees the state it
                // returned on the previous tick.
                markingState = Analytics.logPlayRate(seconds, movie, markingState)
            })
            .share()

    private fun loadMarkingSound(context: Context) {
        // The null check builds a pool only when none exists.
        if (soundPool == null) {
            // Before Lollipop the legacy constructor gives one music stream; later versions get
            // media attributes and up to six streams.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
            } else {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                soundPool = SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(6)
                    .build()
            }

            markingSoundId =
                    soundPool!!.load(context, R.raw.marking, 1)
        }
    }
}
