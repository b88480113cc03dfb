/*
 * Exposes the app's settings and counters as properties backed by the "peco" shared preferences.
 * Writes use apply(), so callers never wait for the disk.
 */
package com.callador.peco.config

import android.content.Context
import android.content.SharedPreferences
import com.callador.peco.App
import org.joda.time.DateTime

/**
 * The app's own settings and counters, kept in its preferences.
 */
object PreferencesHolder {
    val instance: PreferencesHolder
        get() = this

    private val preferences: SharedPreferences
        get() = App.getInstance().getSharedPreferences("peco", Context.MODE_PRIVATE)

    /**
     * An unset value reads as 0 ms, which is the Unix epoch and earlier than any real boot.
     */
    var lastBootDate: DateTime
        get() = DateTime(preferences.getLong("lastBootDate", 0L))
        set(value) = preferences.edit().putLong("lastBootDate", value.millis).apply()

    /**
     * Whether movies play muted: set on launch and on leaving the movie screen, toggled by the
     * mute icon.
     */
    var isMovieMuted: Boolean
        get() = preferences.getBoolean("movieMuted", true)
        set(value) = preferences.edit().putBoolean("movieMuted", value).apply()

    /**
     * How many movies have started playing.
     */
    val playCount: Int
        get() = preferences.getInt("playCount", 0)

    /**
     * This value lives in memory only, so it is false again in a new process, and playbackStarted
     * sets it together with the count.
     */
    var isPlaying = false

    fun playbackStarted() {
        preferences.edit().putInt("playCount", playCount + 1).apply()
        isPlaying = true
    }
}
