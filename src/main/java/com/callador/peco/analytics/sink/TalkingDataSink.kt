/*
 * Forwards analytics events to TalkingData through TCAgent. It uses the same event-name mapping as
 * FirebaseSink: the caller's category only for PLAY_RATE_LOG_FIREBASE, fixed names for three
 * events, and the enum name otherwise. Unlike the Firebase path, the parameter map is passed
 * through unchanged, with no filtering by value type.
 */
package com.callador.peco.analytics.sink

import com.callador.peco.App
import com.callador.peco.analytics.AnalyticsEvent
import com.tendcloud.tenddata.TCAgent

object TalkingDataSink : AnalyticsSink {
    override fun logEvent(event: AnalyticsEvent, parameters: HashMap<String, Any>?) {
        logWithCategory(event, "", parameters)
    }

    override fun logWithCategory(
        event: AnalyticsEvent,
        category: String,
        parameters: HashMap<String, Any>?
    ) {
        val talkingDataCategory = when (event) {
            AnalyticsEvent.PLAY_RATE_LOG_FIREBASE -> category
            AnalyticsEvent.TUTORIAL_FIREBASE -> "tutorial"
            AnalyticsEvent.LATEST_MOVIE -> "latest"
            AnalyticsEvent.AD_FIREBASE -> "ad"
            else -> event.name
        }
        sendToTalkingData(talkingDataCategory, parameters)
    }

    private fun sendToTalkingData(category: String, parameters: Map<String, Any>?) {
        // The same lowercased name fills both the second and third arguments, so the event id and
        // its label are identical.
        TCAgent.onEvent(
            App.getInstance(),
            category.toLowerCase(),
            category.toLowerCase(),
            parameters
        )
    }

    override fun toString(): String {
        return "TalkingData"
    }
}
