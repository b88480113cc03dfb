/*
 * One page of movies plus the token for the next page.
 */
package com.callador.peco.api.response

import com.callador.peco.model.Movie

class MoviesResponse(
    val items: List<Movie>?,
    val nextPageToken: String?
) : BaseResponse()
