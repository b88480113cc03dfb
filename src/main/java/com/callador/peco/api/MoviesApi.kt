package com.callador.peco.api

import c.a.a.e
import c.c.f
import c.c.t

import com.callador.peco.api.response.MoviesResponse

import io.b.f_2

interface MoviesApi {

  @f(a = "movies")
  fun getMovies(@t(a = "pageToken") pageToken: String? = null, @t(a = "relatedToMovieId") relatedToMovieId: Int? = null): f_2<e<MoviesResponse>>
}
