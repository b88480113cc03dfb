/*
 * Records which movie ids have played, stored as keys of one Paper book.
 */
package com.callador.peco.config

import io.paperdb.Paper

/**
 * The movies that have played on this device, kept with Paper.
 */
class WatchedMovies {
    /**
     * Only the presence of the key counts, and the stored true is never read.
     */
    fun isWatched(movieId: Int): Boolean = Paper.book(BOOK).contains(movieId.toString())

    fun markWatched(movieId: Int) {
        Paper.book(BOOK).write(movieId.toString(), true)
    }

    companion object {
        val instance = WatchedMovies()
        private const val BOOK = "watchedMovies"
    }
}
