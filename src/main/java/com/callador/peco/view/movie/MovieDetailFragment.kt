/*
 * Shows one movie as a page: a square player sized from the screen, a poster that covers it until
 * the first frame, a title and prev/next buttons that fade after three seconds, a mute toggle and
 * a remaining-time label. newInstance packs the movie, poster URL, index and page count into
 * arguments, and onCreate reads them back and builds the progress tracker. A player is created
 * only in onShown, which runs when the page becomes visible (or on first resume for index 0). It
 * is released in hideAndRelease and onDestroy, where view-through rate and watched seconds are
 * reported. The player, playWhenReady and the CompositeDisposable are shared across these paths; a
 * disposed CompositeDisposable cannot take new subscriptions, so onShown replaces it.
 */
package com.callador.peco.view.movie

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.joanzapata.iconify.widget.IconButton
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.analytics.Analytics
import com.callador.peco.config.ActivityHolder
import com.callador.peco.config.KinesisLogger
import com.callador.peco.config.PreferencesHolder
import com.callador.peco.config.WatchedMovies
import com.callador.peco.event.RestorePlayerEvent
import com.callador.peco.rx.ioToMain
import com.callador.peco.extensions.toRefererGlideUrl
import com.callador.peco.log.logWarning
import com.callador.peco.model.Movie
import com.callador.peco.presenter.MovieProgressTracker
import com.callador.peco.view.widget.ToastDialogFragment
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MovieDetailFragment() : RxFragment() {

    /**
     * Page position; zero decides first-page start and doubling of the reported rate, and together
     * with numberOfMovies it decides which navigation buttons show.
     */
    private var index = 0
    private var numberOfMovies = 0
    /**
     * Latest visibility hint, kept so onEvent restarts playback only on the visible page.
     */
    private var userVisible = false
    private var player: MoviePlayer? = null
    private var dialog: MaterialDialog? = null
    private var movie: Movie? = null
    private var activityWatcher: ActivityHolder? = null
    /**
     * Set on the first hide; once true, releasePlayer no longer doubles the first page's rate.
     */
    private var wasHidden = false
    /**
     * Makes onResume start page 0 only once, not on every resume.
     */
    private var hasStarted = false
    private lateinit var movieViewModel: MovieProgressTracker
    private var infoDialog: ToastDialogFragment? = null
    private var posterUrl = ""

    /**
     * True once onCreate has read a movie; it does not mean a MoviePlayer currently exists.
     */
    private val hasPlayer: Boolean
        get() {
            return movie != null
        }

    /**
     * Callback handed to each player's onEnded, so despite its name it runs when playback ends.
     */
    private var onFirstFrame: () -> Unit = {}

    /**
     * Updates the current player and is also picked up by any player created later in initPlayer.
     */
    fun setOnFirstFrame(value: () -> Unit) {
        onFirstFrame = value
        player?.onEnded = value
    }

    private var disposables = CompositeDisposable()

    /**
     * Registration is limited to started state, so onEvent is only delivered between onStart and
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was built without newInstance's arguments or the poster URL is
        // missing.
        val argsBundle = arguments!!
        movie = argsBundle.getSerializable("movie") as Movie
        posterUrl = argsBundle.getString("moviePosterUrl")!!
        index = argsBundle.getInt("index")
        numberOfMovies = argsBundle.getInt("numberOfMovies")

        // The tracker reads position through this lambda, getting 0 whenever no player exists.
        movieViewModel = MovieProgressTracker(movie!!, this) {
            player?.player?.getCurrentPosition() ?: 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_movie_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val displayMetrics = resources.displayMetrics

        // Square side is min(screen width, screen height / 1.7); on 1080x1920, 1920 / 1.7
        // truncates to 1129, so the side is 1080.
        view.findViewById<MoviePlayerView>(R.id.playerView).let { playerView ->
            playerView.layoutParams.let { lp ->
                lp.height = Math.min(displayMetrics.widthPixels,
                    (displayMetrics.heightPixels.toFloat() / 1.7f).toInt())
                lp.width = lp.height
                playerView.layoutParams = lp
            }
        }

        // The poster copies the player's size so it exactly covers the player until frames render.
        view.findViewById<ImageView>(R.id.posterImageView).let { posterImageView ->
            posterImageView.layoutParams.let { lp ->
                view.findViewById<MoviePlayerView>(R.id.playerView).let {
                    lp.height = it.layoutParams.height
                    lp.width = lp.height
                }
            }

            Glide.with(App.getInstance()).load(posterUrl.toRefererGlideUrl())
                .into(posterImageView)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser

        // Hints can arrive before the view exists; then only userVisible is stored and nothing
        // starts.
        view ?: return

        if (!hasPlayer) {
            return
        }

        if (isVisibleToUser) {
            onShown()
        }
        else {
            hideAndRelease()
        }
    }

    override fun onResume() {
        super.onResume()

        // Page 0 starts itself on its first resume instead of waiting for a visibility hint.
        if (index == 0 && !hasStarted) {
            hasStarted = true
            onShown()
        }
        // A rendered first frame means this is a return to a live player, so the title is reshown
        // and playback resumed.
        if (player?.isFirstFrameRendered == true) {
            resumeOnShow()
        }

        // A timeout of 0 keeps the controls from auto-hiding.
        view?.findViewById<PlayerControlView>(R.id.playbackControlView)?.let { pbcv ->
            pbcv.setShowTimeoutMs(0)
        }

        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        // Replaced on every resume and needs an attached activity.
        activityWatcher = ActivityHolder(activity!!)
    }

    private fun onShown() {
        if (disposables.isDisposed) {
            disposables = CompositeDisposable()
        }
        initPlayer()
        refreshMuteIcon()
        observePosition()
    }

    /**
     * Subscriptions are disposed before the player is released, so tick and timer callbacks stop
     * before the player goes away.
     */
    private fun hideAndRelease() {
        disposables.dispose()
        releasePlayer()
        infoDialog?.onDismiss(infoDialog?.dialog)
        wasHidden = true
    }

    override fun onPause() {
        super.onPause()

        // Only the player is paused; the playWhenReady field keeps the user's choice for
        // resumeOnShow.
        player?.player?.setPlayWhenReady(false)
        movieViewModel.releaseSoundPool()
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        disposables.dispose()
        releasePlayer()
    }

    /**
     * Restarts the tracker's ticks; each tick with a ready player writes duration minus position,
     * e.g. 90000 ms less 30000 ms formats 60000 ms.
     */
    private fun observePosition() {
        movieViewModel.resetTicks()
        disposables.add(movieViewModel.ticks.subscribe { _ ->
            if (movie != null && view != null && player?.player?.getPlaybackState() == Player.STATE_READY) {
                val currentPos = Math.max(0L, player?.player?.getCurrentPosition() ?: 0L)
                // The label shows the duration less the position, formatted by the tracker.
                val len = player?.player?.getDuration()!! - player?.player?.getCurrentPosition()!!
                view!!.findViewById<PlayerControlView>(R.id.playbackControlView)!!
                    .findViewById<TextView>(R.id.moviePosition)!!
                    .text = movieViewModel.formatTime(len)
            }
        })
    }

    /**
     * Prev shows only when index > 0 and next only when index < numberOfMovies - 1; for index 0 of
     * 3, prev is gone and next visible.
     */
    private fun showNavigationButtons() {
        if (index > 0) {
            view!!.findViewById<IconButton>(R.id.prevButton).alpha = 1f
            view!!.findViewById<IconButton>(R.id.prevButton).clearAnimation()
            view!!.findViewById<IconButton>(R.id.prevButton).visibility = View.VISIBLE
        }
        else {
            view!!.findViewById<IconButton>(R.id.prevButton).alpha = 0f
            view!!.findViewById<IconButton>(R.id.prevButton).visibility = View.GONE
        }

        if (index < numberOfMovies - 1) {
            view!!.findViewById<IconButton>(R.id.nextButton).alpha = 1f
            view!!.findViewById<IconButton>(R.id.nextButton).clearAnimation()
            view!!.findViewById<IconButton>(R.id.nextButton).visibility = View.VISIBLE
        }
        else {
            view!!.findViewById<IconButton>(R.id.nextButton).alpha = 0f
            view!!.findViewById<IconButton>(R.id.nextButton).visibility = View.GONE
        }

        // Three seconds later both buttons fade out; the timer is bound to the lifecycle and held
        // in disposables so hiding cancels it.
        disposables.add(Observable.timer(3, TimeUnit.SECONDS).compose(bindToLifecycle<Long>()).ioToMain().subscribe { _ ->
            if (view?.findViewById<IconButton>(R.id.prevButton) != null && view?.findViewById<IconButton>(R.id.nextButton) != null) {
                view!!.findViewById<IconButton>(R.id.prevButton).startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, R.anim.fadeout))
                view!!.findViewById<IconButton>(R.id.nextButton).startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, R.anim.fadeout))
            }
        })
    }

    /**
     * Survives pauses while a player lives so a user pause sticks; releasePlayer resets it to
     * true.
     */
    private var playWhenReady = true

    /**
     * A fresh MoviePlayer is built on every show, since hiding releases and nulls the previous
     * one.
     */
    private fun initPlayer() {
        player = MoviePlayer(activity!!, movie!!)
        player!!.onEnded = onFirstFrame
        player!!.player?.setPlayWhenReady(playWhenReady)

        view?.findViewById<MoviePlayerView>(R.id.playerView)?.also {
            it.player = player!!.player
        }

        view?.findViewById<PlayerControlView>(R.id.playbackControlView)?.also {
            it.setPlayer(player!!.player)
        }

        // Runs once frames appear: wires mute and the play/pause toggle, shows the title, marks
        // the movie watched and hides the poster after 500 ms.
        player!!.onFirstFrame = {
            setupMuteIcon()

            view?.findViewById<FrameLayout>(R.id.startPauseButton)?.setOnClickListener {
                // Toggles the player's own flag and mirrors it into playWhenReady so later resumes
                // respect a pause.
                val newPlayWhenReady = !player!!.player!!.getPlayWhenReady()
                player!!.player!!.setPlayWhenReady(newPlayWhenReady)
                playWhenReady = newPlayWhenReady
            }

            showTitle()
            WatchedMovies.instance.markWatched(movie!!.id)

            Handler().postDelayed(
                { view?.findViewById<ImageView>(R.id.posterImageView)?.visibility = View.GONE },
                500L)
            PreferencesHolder.instance.playbackStarted()
        }

        // While buffering, the label shows the full duration until ticks switch it to remaining
        // time.
        player!!.onBuffering = {
            player?.player?.let {
                val p = it.getDuration()
                view?.findViewById<PlayerControlView>(R.id.playbackControlView)
                    ?.findViewById<TextView>(R.id.moviePosition)
                    ?.let { valText ->
                        valText.text = movieViewModel.formatTime(p)
                    }

            }
        }

        // Preparing last means every callback is already attached before the player can report
        // events.
        player!!.prepare()
    }

    private fun resumeOnShow() {
        showTitle()
        // Restarts only if the user had not paused; the title is reshown either way.
        if (playWhenReady) {
            player?.player?.setPlayWhenReady(true)
        }
    }

    private fun showTitle() {
        view?.findViewById<TextView>(R.id.title)?.text = movie!!.title
        view?.findViewById<TextView>(R.id.title)?.alpha = 1f

        // After three seconds the title fades from its current alpha to 0 over 400 ms.
        disposables.add(Observable.timer(3, TimeUnit.SECONDS).compose(bindToLifecycle<Long>()).ioToMain().subscribe { _ ->
            FloatAnimator(
                view?.findViewById<TextView>(R.id.title)?.alpha ?: 0f, 0f, 400) {
                view?.findViewById<TextView>(R.id.title)?.alpha = it
            }
        })

        showNavigationButtons()
    }

    private fun setupMuteIcon() {
        // Applies the saved mute preference to the new player.
        player?.setMuted(PreferencesHolder.instance.isMovieMuted)
        view?.findViewById<ImageView>(R.id.muteIcon)?.setOnClickListener {
            // Preference, icon and player are updated in that order, so the icon reflects the new
            // preference.
            PreferencesHolder.instance.isMovieMuted = !PreferencesHolder.instance.isMovieMuted
            refreshMuteIcon()
            player?.setMuted(PreferencesHolder.instance.isMovieMuted)
        }
    }

    private fun refreshMuteIcon() {
        // isMovieMuted true shows mute_off and false shows mute_on.
        if (PreferencesHolder.instance.isMovieMuted) {
            view?.findViewById<ImageView>(R.id.muteIcon)?.setImageResource(R.drawable.mute_off)
        }
        else {
            view?.findViewById<ImageView>(R.id.muteIcon)?.setImageResource(R.drawable.mute_on)
        }
    }

    @Subscribe
    fun onEvent(event: RestorePlayerEvent) {
        // The player views are reattached to this fragment's player, or cleared while it has none.
        // Playback only restarts if the page is visible to the user.
        view!!.findViewById<MoviePlayerView>(R.id.playerView)
            .player = player?.player
        view!!.findViewById<PlayerControlView>(R.id.playbackControlView)
            .setPlayer(player?.player)

        if (userVisible) {
            player?.player?.let { player ->
                player.setPlayWhenReady(true)
            }
            playWhenReady = true
        }
    }

    /**
     * Clears the time label, reports stats only if a frame ever rendered, then releases the player
     * and resets playWhenReady.
     */
    private fun releasePlayer() {
        view?.findViewById<PlayerControlView>(R.id.playbackControlView)?.findViewById<TextView>(
            R.id.moviePosition)?.text = ""

        player?.also {
            if (it.isFirstFrameRendered) {
                // The first page doubles progress until it is first hidden, e.g. progress 0.3 is
                // reported as 0.6.
                val rate = if (index == 0 && !wasHidden) it.progress * 2 else it.progress
                logWarning("view through rate = $rate")
                val data = JSONObject()
                data.put("owned_movie_id", movie?.id)
                data.put("view_through_rate", rate)
                KinesisLogger.instance.submitLog("movie_view_through_rates", data)
                // Flushes queued records right after adding this one.
                KinesisLogger.instance.submitPendingRecords()
                Analytics.logMovieViewTime(movie!!.id, it.watchedSeconds)
            }
        }
        player?.release()
        player = null
        playWhenReady = true
    }

    companion object {
        /**
         * Only creation path that supplies the arguments onCreate requires.
         */
        fun newInstance(movie: Movie, index: Int, numberOfMovies: Int): MovieDetailFragment {
            val args = Bundle().also {
                it.putSerializable("movie", movie)
                it.putString("moviePosterUrl", movie.posterUrl)
                it.putInt("index", index)
                it.putInt("numberOfMovies", numberOfMovies)
            }
            return MovieDetailFragment().also {
                it.arguments = args
            }
        }
    }

    enum class ZoomLevel {
        ERROR,
        NONE,
        ZERO,
        QUOTER,
        HALF,
        THREE_QUOTER
    }

    /**
     * Starts its animator on construction; callers don't keep the object, only the update listener
     * sees values.
     */
    internal class FloatAnimator(from: Float, to: Float, duration: Long, updateListener: (Float) -> Unit) {

        init {
            ValueAnimator.ofFloat(from, to).apply {
                addUpdateListener(FloatUpdateListener(updateListener, duration))
                setDuration(duration)
                start()
            }
        }

        class FloatUpdateListener(private val function: (Float) -> Unit, private val duration: Long) : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val value = valueAnimator.animatedValue as Float
                function(value)
            }
        }
    }
}
