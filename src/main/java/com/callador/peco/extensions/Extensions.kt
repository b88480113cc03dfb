package com.callador.peco.extensions

import android.support.v7.widget.LinearLayoutManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

/**
 * This address as a Glide URL that sends the app's Referer, as the movie player does.
 */
fun String.toRefererGlideUrl(): GlideUrl =
    GlideUrl(this, LazyHeaders.Builder().addHeader("Referer", "7a9081da0cb316f651e55a7b2c5df181").build())

/**
 * Whether the last item shows.
 */
fun LinearLayoutManager.isAtEnd(): Boolean = findLastVisibleItemPosition() >= itemCount - 1
