/*
 * Retrofit interface for the paged movie list. Null query arguments are left out of the request,
 * and Result delivers HTTP errors as values.
 */
package com.callador.peco.api

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Query

import com.callador.peco.api.response.MoviesResponse

import io.reactivex.Flowable

interface MoviesApi {

  @GET("movies")
  fun getMovies(@Query("pageToken") pageToken: String? = null, @Query("relatedToMovieId") relatedToMovieId: Int? = null): Flowable<Result<MoviesResponse>>
}
