package com.callador.peco.view.movie

import com.google.android.exoplayer2.k.o
import com.google.android.exoplayer2.k.q
import com.google.android.exoplayer2.k.u

class MovieDataSourceFactory(
        private val userAgent: String,
        private val listener: u<in o>,
        private val params: Map<String, String>) : q.a_2() {
    override fun a(f: q.f?): q {
        // Params go into f before o is built; a null f drops them.
        f?.a(params)
        return o(userAgent, null, listener, 8000, 8000, false, f)
    }
}
