package com.callador.peco.presenter

import c.a.a.e
import com.callador.peco.App
import com.callador.peco.api.MoviesApi
import com.callador.peco.api.response.MoviesResponse
import com.callador.peco.model.Movie

open class MoviesPresenter(fragment: com.trello.rxlifecycle2.components.a.b_2?)
    : FetchPresenter<MoviesResponse, e<MoviesResponse>>(fragment) {
    private var nextPageToken: String? = null
    var movies: List<Movie> = listOf()
        private set

    val moviesSubject: io.b.j.b_2<Pair<List<Movie>, Int>> =
            io.b.j.b_2.i()

    /**
     * A non-null next page token is what marks another page as available.
     */
    override fun hasNextPage(result: e<MoviesResponse>) =
            result.a()?.e()?.nextPageToken != null

    override fun reset() {
        super.reset()
        movies = listOf()
        // The next request is then built without a page token.
        nextPageToken = null
    }

    override fun countItems(result: e<MoviesResponse>) =
            result.a()?.e()?.items?.count() ?: 0

    override fun appendResult(result: e<MoviesResponse>) {
        // Pages accumulate; a response with no items appends nothing.
        movies = movies + (result.a()?.e()?.items ?: listOf())
        nextPageToken = result.a()?.e()?.nextPageToken
        // Emits the whole list and the count before this page, for example 35 movies with offset
        // 20.
        moviesSubject.a_(movies to previousTotal)
    }

    override fun createRequest() = App.getInstance()
            .getRetrofit()
            .a(MoviesApi::class.java)
            .getMovies(nextPageToken)

    fun emitMovies() {
        // Replays the current list with offset 0, unlike appendResult, which passes previousTotal.
        moviesSubject.a_((movies to 0))
    }
}
