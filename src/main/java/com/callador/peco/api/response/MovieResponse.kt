/*
 * Single-movie response, accepted by SuccessConsumer through BaseResponse.
 */
package com.callador.peco.api.response

import com.callador.peco.model.Movie

class MovieResponse(
    val movie: Movie
) : BaseResponse()
