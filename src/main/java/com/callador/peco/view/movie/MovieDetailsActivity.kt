/*
 * Shows a full-screen pager of movies. The movies come either from a server request for movies
 * related to a "movieId" extra or from an "items" array passed in the intent. Each page's fragment
 * calls back through its setOnFirstFrame hook, which logs the movie and moves to the next page, or
 * closes the activity after the last one. A vertical drag-down gesture also closes it. The
 * isFinished flag, set once finish() runs, makes later touches and pager callbacks do nothing.
 * Lifecycle callbacks start, pause and stop a watch timer and log the total in onDestroy.
 */
package com.callador.peco.view.movie

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.ViewPager
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.analytics.AdjustEvents
import com.callador.peco.analytics.Analytics
import com.callador.peco.api.MoviesApi
import com.callador.peco.api.response.MoviesResponse
import com.callador.peco.api.rx.ErrorConsumer
import com.callador.peco.api.rx.SuccessConsumer
import com.callador.peco.rx.ioToMain
import com.callador.peco.rx.withLoadingDialog
import com.callador.peco.config.PreferencesHolder
import com.callador.peco.config.UserIdentity
import com.callador.peco.config.WatchTimer
import com.callador.peco.model.Movie
import com.callador.peco.model.Tag
import com.callador.peco.view.widget.ToastDialogFragment
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.activity_movie_details.*
import retrofit2.adapter.rxjava2.Result

class MovieDetailsActivity : RxAppCompatActivity() {

    /**
     * Selects tutorial-style page tracking and first-page-only toolbar visibility; read from the
     * intent in onCreate.
     */
    private var isFirstPreferredMovies = false
    private var isLatestMovies = false
    private var tag: Tag? = null

    private var dialog: ToastDialogFragment? = null
    private var gestureDetector: GestureDetectorCompat? = null
    /**
     * Becomes true right after super.finish() and never resets, so touch dispatch and auto-advance
     * stop while the exit animation plays.
     */
    var isFinished = false
        private set
    private val disposables = CompositeDisposable()

    /**
     * Highest preferred-movies page already logged; starting at -1 lets page 0 be logged the first
     * time.
     */
    private var lastPreferredPage = -1

    private var lastLatestPage = -1

    private val sessionTracker = WatchTimer()

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullscreen()
        setContentView(R.layout.activity_movie_details)
        // slide in from the bottom
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out)
        // toolbar
        toolbar.run {
            setSupportActionBar(this)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        closeButton.setOnClickListener {
            finish()
        }

        // Each element of the serializable array is cast to Movie, so any other element type
        // throws here.
        val items = (intent?.extras?.getSerializable("items") as? Array<*>)?.map { it as Movie }
        val localItems = items?.toList()
        isFirstPreferredMovies = intent.extras.getBoolean("IsFirstPreferredMovies")
        isLatestMovies = intent.extras.getBoolean("isLatestMovies")
        tag = intent.extras.getSerializable("tag") as? Tag

        // A "movieId" extra takes priority over local items; with neither, no adapter is ever set.
        if (intent?.hasExtra("movieId") == true) {
            val movieId = intent?.extras?.getInt("movieId")
            disposables.add(
                UserIdentity.holder.getUserIdObservable()
                    .flatMap(MoviesFetcher(movieId))
                    .compose(bindToLifecycle())
                    .ioToMain()
                    .withLoadingDialog(this@MovieDetailsActivity)
                    .subscribe(
                        SuccessConsumer(this) {
                            val moviesResponse = it.response()
                            // A missing or failed body yields an empty list, so the pager is still
                            // set up, with no pages.
                            val newMovies = moviesResponse?.body()?.items ?: emptyList()
                            setupPager(newMovies)
                        },
                        ErrorConsumer(this)
                    )
            )

            val movieFromPushNotification =
                this@MovieDetailsActivity.intent?.extras?.getBoolean("fromPushNotification")
            if (movieFromPushNotification == true) {
                Analytics.logPushNotification("movie", "movie/" + movieId)
            }
        } else if (localItems?.isNotEmpty() == true) {
            setupPager(localItems)
        }

        val density = this@MovieDetailsActivity.resources.displayMetrics.density
        gestureDetector = GestureDetectorCompat(
            App.getInstance().applicationContext,
            object : GestureDetector.SimpleOnGestureListener() {
                private var totalDistance: Float = 0F

                // Each new touch restarts the accumulated drag distance, so separate short drags
                // never add up.
                override fun onDown(e: MotionEvent): Boolean {
                    totalDistance = 0F
                    return super.onDown(e)
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // distanceY is the previous y minus the current y, so dragging downward
                    // accumulates a negative total.
                    totalDistance += distanceY

                    // The total is converted to dp, so a drag of 100 dp closes the screen on any
                    // density; e.g. density 3 and a 330 px downward drag give -330 / 3 = -110,
                    // below -100.
                    if (totalDistance / density < -100) {
                        // swipe down
                        finish()
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY)
                }
            }
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // After finish(), touches are swallowed so the gesture detector cannot call finish() again
        // and the pager ignores input.
        if (isFinished) {
            return false
        }

        // The detector sees every event before normal dispatch, so the swipe-down works even over
        // child views that consume touches.
        gestureDetector?.onTouchEvent(ev)

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Maps the emitted user id to a request for movies related to id; id may be null when the
     * extra held no int.
     */
    private class MoviesFetcher(private val id: Int?): Function<String, Flowable<Result<MoviesResponse>>> {
        override fun apply(it: String): Flowable<Result<MoviesResponse>> {
            return App.getInstance().retrofit.create(MoviesApi::class.java)
                .getMovies(relatedToMovieId = id)
        }
    }

    private class MovieDetailsPagerAdapter(private val movies: List<Movie>, fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        /**
         * Invoked with the page position whenever that page's fragment fires its setOnFirstFrame
         * callback.
         */
        var pageSelectedListener: (Int) -> Unit = {}

        override fun getCount(): Int = movies.size

        override fun getItem(position: Int): Fragment {
            return MovieDetailFragment.newInstance(movies[position], position, movies.size).apply {
                setOnFirstFrame { pageSelectedListener(position) }
            }
        }


    }

    private fun setupPager(newMovies: List<Movie>) {
        moviesPager.adapter = MovieDetailsPagerAdapter(newMovies, supportFragmentManager).also {
            // Auto-advance: when a page's fragment reports, that movie is logged as finished and
            // the pager animates to the next page, or the activity closes on the last page.
            it.pageSelectedListener = {
                if (!this@MovieDetailsActivity.isFinished) {
                    val movie = newMovies.get(it)

                    Analytics.logMovieFinished(movie.id)

                    if (it < newMovies.size - 1) {
                        moviesPager.setCurrentItem(it + 1, true)
                    } else {
                        finish()
                    }
                }

            }
        }

        pageControl.setupWithViewPager(moviesPager)

        // hide the page indicator for a single movie, otherwise space out its dots
        if (newMovies.size < 2) {
            pageControl.visibility = View.GONE
        } else {
            val tabStrip = pageControl.getChildAt(0) as ViewGroup
            // 3 dp on each side, so adjacent dots sit 6 dp apart.
            val margin = (3 * resources.displayMetrics.density).toInt()
            (0..pageControl.tabCount)
                .map {
                    tabStrip.getChildAt(it) as? ViewGroup
                }
                .forEach {
                    (it?.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margin, 0, margin, 0)
                }
        }

        // Keeps one page on each side alive, so the next movie's fragment already exists when
        // auto-advance scrolls to it.
        moviesPager.offscreenPageLimit = 1



        // Logs a page only the first time a higher position is reached, with a one-based label;
        // visiting pages 0, 1, 0, 2 logs "1", "2", "3".
        val trackPage: (position: Int) -> Unit = {
            if (isFirstPreferredMovies) {
                if (it > lastPreferredPage) {
                    Analytics.logTutorialMovie("${it + 1}")
                    lastPreferredPage = it
                }
            } else if (isLatestMovies) {
                if (it > lastLatestPage) {
                    Analytics.logLatestMovie("${it + 1}")
                    lastLatestPage = it
                }
            }
        }

        // first page doesn't call onPageSelected
        trackPage(0)

        moviesPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                trackPage(position)
                updateToolbarVisibility()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        sessionTracker.start()
        // Title and visibility are refreshed on every resume, not only when the page changes.
        updateToolbarTitle()
        updateToolbarVisibility()
    }

    private fun updateToolbarTitle() {
        val density = this@MovieDetailsActivity.resources.displayMetrics.density

        // set correct icon or category
        val iconImage: Int?
        val title: String?
        val iconSize: Int
        // Only a tag sets the toolbar; without one, the icon and title keep whatever the layout
        // defines.
        if (tag != null) {
            iconImage = R.drawable.ic_tag
            title = tag!!.name
            // A 16 dp square icon, converted to pixels for the current density.
            iconSize = (16 * density).toInt()
        } else {
            iconImage = null
            iconSize = 0
            title = null
        }

        if (iconImage != null && title != null) {
            toolbarIcon.setImageResource(iconImage)
            toolbarIcon.layoutParams.apply {
                width = iconSize
                height = iconSize
            }
            toolbarTitle.text = title
        }
    }

    private fun updateToolbarVisibility() {
        // In first-preferred mode the tag header appears only on page 0; in every other mode it is
        // always shown.
        if (isFirstPreferredMovies) {
            // only on first page
            if (moviesPager.currentItem == 0) {
                toolbarIcon.visibility = View.VISIBLE
                toolbarTitle.visibility = View.VISIBLE
            } else {
                toolbarIcon.visibility = View.GONE
                toolbarTitle.visibility = View.GONE
            }
        } else {
            toolbarIcon.visibility = View.VISIBLE
            toolbarTitle.visibility = View.VISIBLE
        }
    }

    private fun setFullscreen() {
        // Must run before setContentView, which is why onCreate calls it first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPause() {
        super.onPause()
        sessionTracker.pause()
        // Leaving the screen sets the stored mute flag, whatever it was before.
        PreferencesHolder.instance.isMovieMuted = true
    }

    @SuppressLint("PrivateResource")
    override fun finish() {
        super.finish()
        // Set after super.finish(), so the flag is only seen once finishing has begun.
        isFinished = true
        // Overrides the closing transition, matching the slide-in from onCreate with a slide-out
        // to the bottom.
        overridePendingTransition(R.anim.fadein, R.anim.abc_slide_out_bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.onDismiss(dialog?.dialog)

        // Clearing disposes the movie request if it is still running, so its success handler
        // cannot call setupPager on a destroyed activity.
        disposables.clear()

        sessionTracker.stop()

        // The timer is stopped before its duration is read, so the logged time covers every
        // resumed interval.
        Analytics.logOpenedPlayerTime(sessionTracker.duration)

        // Both thresholds are checked on every destroy, so once playCount reaches 50 both events
        // are tracked each time.
        if (PreferencesHolder.instance.playCount >= 1) {
            AdjustEvents.trackFirstEvent()
        }

        if (PreferencesHolder.instance.playCount >= 50) {
            AdjustEvents.trackSecondEvent()
        }

        PreferencesHolder.instance.isPlaying = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        // The toolbar's home button closes the screen the same way as the close button and the
        // swipe-down.
        android.R.id.home -> {
            finish()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }
}
