/*
 * Body of the update manifest, wrapping its Properties.
 */
package com.callador.peco.api.response

data class ManifestResponse(
    val properties: Properties
)
