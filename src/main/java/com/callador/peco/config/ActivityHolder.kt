/*
 * The weak reference lets the activity be garbage-collected, after which get() returns null, so
 * callers must check.
 */
package com.callador.peco.config

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Holds the activity a page runs in without keeping it alive.
 */
class ActivityHolder(activity: Activity) {
    val activity = WeakReference(activity)
}
