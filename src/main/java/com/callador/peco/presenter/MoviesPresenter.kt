/*
 * Fetches the movie list page by page through MoviesApi, using the server's next-page token as the
 * cursor. Each page is appended to movies, and the whole list is published on moviesSubject with
 * the index where the new page starts. emitMovies republishes the list with index 0, and reset
 * clears both the list and the token.
 */
package com.callador.peco.presenter

import retrofit2.adapter.rxjava2.Result
import com.callador.peco.App
import com.callador.peco.api.MoviesApi
import com.callador.peco.api.response.MoviesResponse
import com.callador.peco.model.Movie
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.subjects.PublishSubject

open class MoviesPresenter(fragment: RxFragment?)
    : FetchPresenter<MoviesResponse, Result<MoviesResponse>>(fragment) {
    private var nextPageToken: String? = null
    var movies: List<Movie> = listOf()
        private set

    val moviesSubject: PublishSubject<Pair<List<Movie>, Int>> = PublishSubject.create()

    /**
     * A missing response or body counts as having no next page.
     */
    override fun hasNextPage(result: Result<MoviesResponse>) =
            result.response()?.body()?.nextPageToken != null

    override fun reset() {
        super.reset()
        movies = listOf()
        nextPageToken = null
    }

    override fun countItems(result: Result<MoviesResponse>) =
            result.response()?.body()?.items?.count() ?: 0

    override fun appendResult(result: Result<MoviesResponse>) {
        // A new list is built each time, so lists already published are left unchanged.
        movies = movies + (result.response()?.body()?.items ?: listOf())
        nextPageToken = result.response()?.body()?.nextPageToken
        moviesSubject.onNext(movies to previousTotal)
    }

    override fun createRequest() = App.getInstance()
            .getRetrofit()
            .create(MoviesApi::class.java)
            .getMovies(nextPageToken)

    fun emitMovies() {
        moviesSubject.onNext((movies to 0))
    }
}
