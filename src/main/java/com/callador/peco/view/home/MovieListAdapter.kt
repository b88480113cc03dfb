/*
 * Backs a RecyclerView list of movies, optionally preceded by one profile entry when
 * influencerProfile is not blank. setMovies stores the list and rebuilds items, a mixed list of
 * ItemType markers and Movie objects; getItemViewType maps each entry to a view type, and
 * onBindViewHolder passes the Movie, or null for the marker, to MovieViewHolder.bind. Both view
 * types inflate the same item_movie layout, whose title size scales with screen width. A tap
 * reports the movie and its index among the movies only, not counting the profile entry.
 */
package com.callador.peco.view.home

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.callador.peco.R
import com.callador.peco.config.WatchedMovies
import com.callador.peco.extensions.toRefererGlideUrl
import com.callador.peco.model.Movie

class MovieListAdapter(
        private val context : Context,
        private val influencerProfile: String,
        private var movies : List<Movie>,
        private val titleKey : String?,
        private val displayId : String,
        private val listener: OnMovieClickListener,
        private val isLatest : Boolean) : RecyclerView.Adapter<MovieListAdapter.MovieViewHolder>() {
    interface OnMovieClickListener {
        fun onMovieClick(movie : Movie?, positionInList : Int)
    }

    enum class ItemType(val value: Int) {
        INFLUENCER_PROFILE(0),
        MOVIE(1),
    }

    private val viewCache = HashMap<Int, View>()

    private  var items: MutableList<Any> = mutableListOf()

    /**
     * items is declared above this block, so its initializer runs first; if it ran after, it would
     * empty the list this call fills.
     */
    init {
        setMovies(this@MovieListAdapter.movies)
    }

    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Only the MOVIE type is drawn; a profile holder keeps its inflated layout. The overlay is
         * set in both cases so a recycled row never keeps an earlier movie's watched state.
         */
        fun bind(context: Context, position: Int,  movie: Movie?, influencerProfile: String, titleKey : String?, isLatest: Boolean) {
            val viewType = itemViewType
            when (viewType) {
                ItemType.MOVIE.value -> {
                    movie ?: return
                    val target = itemView.findViewById<ImageView>(R.id.thumbnail)
                    Glide.with(context).load(movie.thumbnailUrl.toRefererGlideUrl()).into(target)

                    itemView.findViewById<TextView>(R.id.title)
                            .text = movie.title

                    val watchedOverlayView = itemView.findViewById<View>(R.id.watchedOverlay)
                    watchedOverlayView.visibility = if (isLatest && WatchedMovies.instance.isWatched(movie.id)) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    fun setMovies(movies : List<Movie>) {
        this.movies = movies
        rebuildItems()
    }

    /**
     * A fresh list replaces items each time: with a non-blank profile and 3 movies it holds 4
     * entries, the marker at index 0.
     */
    private fun rebuildItems() {
        items = mutableListOf()
        if (hasInfluencerProfile()) {
            items.add(ItemType.INFLUENCER_PROFILE)
        }
        // The movies are copied after the profile entry, so later changes to the caller's list do
        // not reach items.
        items.addAll(movies)
    }

    private fun hasInfluencerProfile() : Boolean {
        // A whitespace-only profile counts as none, so no marker is added.
        return !influencerProfile.isBlank()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_movie, parent, false)
        val resource = context.resources
        val displayMetrics = resource.displayMetrics
        val widthDp = displayMetrics.widthPixels / displayMetrics.density
        // 画面の横幅基準で計算したサイズを適用
        val titleView = view.findViewById<TextView>(R.id.title)
        // Text size is in sp and grows with width in dp: 1080 px at density 3.0 gives 360 dp, so
        // 360 / 320 * 11 = 12.375.
        titleView.textSize = widthDp / 320 * 11
        return MovieViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val movie = item as? Movie
        if (movie != null) {
            return ItemType.MOVIE.value
        }
        val itemType = item as? ItemType
        if (itemType != null) {
            return itemType.value
        }
        // Any entry that is neither a Movie nor an ItemType falls back to the movie layout.
        return ItemType.MOVIE.value
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val itemView = holder.itemView ?: return

        // The marker casts to null, so it is bound without data and gets no click listener.
        val movie = items[position] as? Movie
            holder.bind(context, position, movie, influencerProfile, titleKey, isLatest)
        movie ?: return
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The index is found when tapped, from the current items: with a profile entry,
                // adapter position 3 gives 2. indexOf returns the first equal movie, or -1 if it
                // is no longer listed.
                val movieList = items.filterIsInstance<Movie>()
                val positionInList = movieList.indexOf(movie)
                listener.onMovieClick(movie, positionInList)
            }
        })

    }
}
