package com.callador.peco.view.movie

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

class MovieDataSourceFactory(
        private val userAgent: String,
        private val listener: TransferListener,
        private val params: Map<String, String>) : HttpDataSource.BaseFactory() {
    override fun createDataSourceInternal(f: HttpDataSource.RequestProperties): HttpDataSource {
        // Params go into f before the data source is built; a null f drops them.
        f?.set(params)
        return DefaultHttpDataSource(userAgent, 8000, 8000, false, f).apply { addTransferListener(listener) }
    }
}
