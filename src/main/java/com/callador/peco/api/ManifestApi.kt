/*
 * Retrofit interface that fetches the update manifest as a Flowable of ManifestResponse.
 */
package com.callador.peco.api

import retrofit2.http.GET

import com.callador.peco.api.response.ManifestResponse

import io.reactivex.Flowable

interface ManifestApi {

  @GET("manifests/1.0.0.json")
  fun getManifest(): Flowable<ManifestResponse>
}
