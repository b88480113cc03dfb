/*
 * Sends two fixed Adjust events; each public method passes its own hard-coded token to one private
 * helper, which wraps it in an AdjustEvent.
 */
package com.callador.peco.analytics

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustEvents {

    fun trackFirstEvent() {
        val firstEventToken = "hvvm5q"
        trackAdjustEvent(firstEventToken)
    }

    fun trackSecondEvent() {
        val secondEventToken = "gdgsl3"
        trackAdjustEvent(secondEventToken)
    }

    private fun trackAdjustEvent(eventToken: String) {
        Adjust.trackEvent(AdjustEvent(eventToken))
    }
}
