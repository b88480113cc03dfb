package com.callador.peco.config

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.callador.peco.view.movie.MovieDetailsActivity

object DeepLinkResolver {
    /**
     * The app's own link scheme, taken by MainActivity's intent filter: peco://movies/<id>.
     */
    const val SCHEME = "peco"

    /**
     * The intent that opens what an app link names: a movie link gives its movie's screen. Web
     * (http, https, file) and unknown links give null.
     */
    fun buildDeepLinkIntent(context: Context, uri: Uri): Intent? {
        if (uri.scheme != SCHEME || uri.host != "movies") {
            return null
        }
        val movieId = uri.lastPathSegment?.toIntOrNull() ?: return null
        return Intent(context, MovieDetailsActivity::class.java).putExtra("movieId", movieId)
    }
}
