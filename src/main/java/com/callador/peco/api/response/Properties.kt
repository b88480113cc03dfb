/*
 * Manifest fields; SuccessConsumer reads latestAppUrl to start the download.
 */
package com.callador.peco.api.response

data class Properties(
    val manifestVersion: String,
    val latestAppVersion: String,
    val latestAppUrl: String,
    val latestAppDescription: String
)
