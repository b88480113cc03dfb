package com.callador.peco.api

import c.c.f

import com.callador.peco.api.response.ManifestResponse

import io.b.f_2

interface ManifestApi {

  @f(a = "manifests/1.0.0.json")
  fun getManifest(): f_2<ManifestResponse>
}
