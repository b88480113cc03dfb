/*
 * Shows one kind of movie list, chosen by the ListType and other arguments read in onCreate, with
 * MoviesPresenter holding the data. onResume subscribes to the presenter's moviesSubject and then
 * either fetches or re-emits held movies; each emission stops the refresh spinner and either
 * builds or reattaches a MovieListAdapter, or updates the one already shown. Pull-to-refresh drops
 * the adapter and resets the presenter so the next emission rebuilds the list, and scrolling to
 * the end fetches more. Taps open MovieDetailsActivity with a movie id or a slice of up to ten
 * movies, and FavoriteSuccess events, received from onCreate to onDestroy, reset the presenter.
 */
package com.callador.peco.view.home

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.callador.peco.R
import com.callador.peco.ToolbarUtils
import com.callador.peco.analytics.Analytics
import com.callador.peco.event.FavoriteSuccess
import com.callador.peco.extensions.isAtEnd
import com.callador.peco.model.Movie
import com.callador.peco.model.Tag
import com.callador.peco.presenter.MoviesPresenter
import com.callador.peco.utils.EmptyRecyclerView
import com.callador.peco.view.movie.MovieDetailsActivity
import com.callador.peco.view.option.OptionSupportActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MoviesFragment : RxFragment(), MovieListAdapter.OnMovieClickListener {

    enum class ListType {
        RECOMMEND,
        LATEST,
        TOP,
        RANKING,
        FAVORITE,
        TAG,
    }

    companion object {
        /**
         * The keys written here are the ones onCreate reads back; optional values default to null
         * or false.
         */
        fun newInstance(
            listType: ListType,
            titleKey: String? = null,
            containPeriod: String? = null,
            tag: Tag? = null,
            shouldShowAd: Boolean = false): MoviesFragment {
            val args = Bundle()
            args.putSerializable("listType", listType)
            args.putString("titleKey", titleKey)
            args.putString("periodKey", containPeriod)
            args.putSerializable("tag", tag)
            args.putBoolean("shouldShowAd", shouldShowAd)
            val fragment = MoviesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel: MoviesPresenter
    private var shouldRefresh : Boolean = false
    private var adapter : MovieListAdapter? = null
    private var listType : ListType? = null
    private var shouldShowAd = false
    private var titleKey : String? = null
    private var tag : Tag? = null

    private var disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without newInstance has no arguments and fails here; a missing
        // listType also fails the cast below.
        val args = arguments!!
        listType = args.getSerializable("listType") as ListType
        shouldShowAd = args.getBoolean("shouldShowAd")
        titleKey = args.getString("titleKey")
        tag = args.getSerializable("tag") as Tag?
        viewModel = MoviesPresenter(this)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_movies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ToolbarUtils.setup(requireView().findViewById<Toolbar>(R.id.toolbar))

        requireView().findViewById<EmptyRecyclerView>(R.id.movieList).setHasFixedSize(true)

        val swipeRefreshLayout =  requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Clearing the field makes the next emission go through setupAdapter and build a new
        // adapter instead of updating the old one.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                adapter = null
                viewModel.reset()
                viewModel.fetch()
            }
        })

        val movieList =requireView().findViewById<EmptyRecyclerView>(R.id.movieList)
        movieList.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                recyclerView ?: return
                // More is fetched only when the presenter's refreshing flag is set, no load is
                // running, and isAtEnd reports the layout manager at the end.
                if (viewModel.refreshing && !(viewModel.loading)) {
                    val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
                    if (layoutManager.isAtEnd()) {
                        viewModel.fetch()
                    }
                }
            }
        })

        val imageButton = requireView().findViewById<ImageView>(R.id.option)
        imageButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, OptionSupportActivity::class.java)
                activity!!.startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The subscription of an earlier resume is dropped, so each emission is handled once.
        disposables.clear()
        viewModel.moviesSubject.subscribe { (movies, _) ->

            // 当該リストのリクエストが完了した場合.
            if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }

            // Both must be set to count as loading more: after a refresh the field is null, and
            // after the view is recreated the RecyclerView has no adapter, so either case goes to
            // setupAdapter.
            val isLoadMoredRequest = requireView().findViewById<EmptyRecyclerView>(R.id.movieList).adapter != null && adapter != null
            if (isLoadMoredRequest) {
                updateAdapter(movies)

            } else {
                setupAdapter(movies)
            }
        }?.let {
            disposables.add(it)
        }

        // リクエストの履歴がない場合→すでにデータが保持されている場合
        if (!viewModel.loaded) {
            viewModel.fetch(shouldRefresh)
        } else {
            // The held movies are sent again to the new subscription, so the list is redrawn
            // without a new request.
            viewModel.emitMovies()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<EmptyRecyclerView>(R.id.movieList).clearOnScrollListeners()
        disposables.clear()
        // The next onResume adds its subscription to this new container.
        disposables = CompositeDisposable()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * positionInList counts movies only; TOP and RANKING log an empty label.
     */
    override fun onMovieClick(movie: Movie?, positionInList : Int) {
        val intent = Intent(activity, MovieDetailsActivity::class.java)

        var listTypeAnalyticalWord = ""
        when(listType) {
            ListType.LATEST -> listTypeAnalyticalWord = "movie_new"
            ListType.RECOMMEND -> listTypeAnalyticalWord = "movie_recommend"
            ListType.FAVORITE -> listTypeAnalyticalWord = "marking"
            ListType.TAG -> listTypeAnalyticalWord = "movie_tag"
            else -> {}
        }

        Analytics.logClick("movie",
            "movie/${movie?.id}",
            listTypeAnalyticalWord,
            positionInList)

        // タップ位置のデータから最大で10件分を渡す
        if (listType!! == ListType.FAVORITE || listType!! == ListType.TAG) {
            val movies = viewModel.movies
            // endIndex stops 9 after the tap or at the last movie: 25 movies tapped at 3 gives 12,
            // ten items; tapped at 20 gives 24, five items.
            val endIndex = if ((movies.size - 1) - positionInList >= 9) 9 + positionInList else (movies.size - 1 - positionInList) + positionInList
            // The slice comes from the presenter's movies, so positionInList must match its order.
            val items = movies.slice(positionInList..endIndex).toTypedArray()
            intent.putExtra("items", items as Serializable)
            startActivity(intent)

        } else {
            // Other list types pass only the id, and a null movie opens nothing.
            movie ?: return
            intent.putExtra("movieId", movie.id)
            startActivity(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FavoriteSuccess) {
        // No fetch is made here, so the list changes only on a later fetch or emission.
        viewModel.reset()
    }

    /**
     * A new LinearLayoutManager is set every time; an existing adapter is reused with the new
     * movies, otherwise one is built. The profile row appears only for a tag with a non-blank
     * description, the watched overlay only for LATEST, and displayId gets the enum name such as
     * "LATEST".
     */
    private fun setupAdapter(movies: List<Movie>) {
        val recyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.movieList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val influencerProfile = tag?.description ?: ""
        if (adapter != null) {
            adapter!!.setMovies(movies)
            recyclerView.adapter = adapter
        } else {
            val shouldShowLatestBadge = listType == ListType.LATEST
            adapter = MovieListAdapter(activity!!, influencerProfile, movies, titleKey, listType.toString(), this, shouldShowLatestBadge)
            recyclerView.adapter = adapter
        }
        recyclerView.adapter.notifyDataSetChanged()
    }

    private fun updateAdapter(movies: List<Movie>) {
        val recyclerView = requireView().findViewById<EmptyRecyclerView>(R.id.movieList)
        // The adapter is read from the RecyclerView, so this works only after setupAdapter has
        // attached one; every row is then redrawn.
        val adapter = recyclerView.adapter as MovieListAdapter
        adapter.setMovies(movies)
        adapter.notifyDataSetChanged()
    }
}
