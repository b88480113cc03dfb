/*
 * Contract that each analytics backend implements: accept an event with its parameters, either
 * with or without a caller-supplied category.
 */
package com.callador.peco.analytics.sink

import com.callador.peco.analytics.AnalyticsEvent

interface AnalyticsSink {
    fun logEvent(event: AnalyticsEvent, parameters: HashMap<String, Any>?)
    fun logWithCategory(event: AnalyticsEvent, category: String, parameters: HashMap<String, Any>?)
}
