/*
 * Builds the HTTP header map for requests. It always holds a User-Agent taken from App, and adds
 * the X-UIID from UserIdentity.holder and a fixed requested-from marker when asked.
 */
package com.callador.peco.config

import com.callador.peco.App

class RequestHeaders {

    companion object Factory {
        fun headers(withUiid: Boolean): Map<String, String> =
            with(App.getInstance()) {
                if (withUiid) {
                    mapOf(
                            "User-Agent" to getUserAgent(),
                            "X-UIID" to UserIdentity.holder.uiid,
                            "X-PECO-REQUESTED-FROM" to "Android"
                    )
                } else {
                    // On this branch the UIID is never read.
                    mapOf("User-Agent" to getUserAgent())
                }
            }
    }
}
