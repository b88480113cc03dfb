/*
 * Forwards analytics events to Firebase Analytics. Plain events go through the category path with
 * an empty category, where a fixed mapping picks the event name. The parameter map is then copied
 * into a Bundle and logged under the lowercased name, using the instance obtained from the
 * application context.
 */
package com.callador.peco.analytics.sink

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.callador.peco.App
import com.callador.peco.analytics.AnalyticsEvent

object FirebaseSink : AnalyticsSink {
    override fun logEvent(event: AnalyticsEvent, parameters: HashMap<String, Any>?) {
        logWithCategory(event, "", parameters)
    }

    override fun logWithCategory(
        event: AnalyticsEvent,
        category: String,
        parameters: HashMap<String, Any>?
    ) {
        // Only PLAY_RATE_LOG_FIREBASE uses the caller's category, such as "p50"; three events get
        // fixed names, and every other event uses its enum name.
        val firebaseCategory = when (event) {
            AnalyticsEvent.PLAY_RATE_LOG_FIREBASE -> category
            AnalyticsEvent.TUTORIAL_FIREBASE -> "tutorial"
            AnalyticsEvent.LATEST_MOVIE -> "latest"
            AnalyticsEvent.AD_FIREBASE -> "ad"
            else -> event.name
        }
        sendToFirebase(firebaseCategory, parameters)
    }

    override fun toString(): String {
        return "Firebase"
    }

    private fun sendToFirebase(category: String, parameters: HashMap<String, Any>?) {
        // A null parameter map leaves the Bundle empty, so the event is still logged.
        val bundle = Bundle()
        parameters?.entries?.forEach {
            val value = it.value
            // Only Boolean, String, Int and Float values are copied. Any other value type, such as
            // Long, reaches the assertion, which checks only when JVM assertions are enabled;
            // otherwise that entry is left out of the Bundle.
            when (value) {
                is Boolean -> bundle.putBoolean(it.key, value)
                is String -> bundle.putString(it.key, value)
                is Int -> bundle.putInt(it.key, value)
                is Float -> bundle.putFloat(it.key, value)
                else -> {
                    assert(false, { "unexpected type" })
                }
            }
        }

        // The name is lowercased here, so a category of PAGE_VIEW is logged as page_view.
        FirebaseAnalytics.getInstance(App.getInstance().applicationContext)
            .logEvent(category.toLowerCase(), bundle)
    }
}
