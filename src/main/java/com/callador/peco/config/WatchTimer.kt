/*
 * Adds up running spans measured with elapsedRealtime, which keeps counting while the device
 * sleeps.
 */
package com.callador.peco.config

import android.os.SystemClock

/**
 * Times how long a screen is in use, in whole seconds, leaving out the paused spans.
 */
class WatchTimer {
    private var startedAt: Long? = null
    private var elapsedMillis = 0L

    val duration: Long
        get() = elapsedMillis / 1000

    fun start() {
        // A second start() while the timer runs is ignored, so the current span keeps its start.
        if (startedAt == null) {
            startedAt = SystemClock.elapsedRealtime()
        }
    }

    fun pause() {
        // For example, a start at 1000 ms and a pause at 3500 ms add 2500, so duration reads 2,
        // and the leftover 500 ms still counts toward later seconds.
        startedAt?.let { elapsedMillis += SystemClock.elapsedRealtime() - it }
        startedAt = null
    }

    fun stop() = pause()
}
