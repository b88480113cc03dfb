/*
 * Thin wrappers over Timber, so messages go to whatever trees are planted, such as the one App
 * plants.
 */
package com.callador.peco.log

import timber.log.Timber

fun logInfo(message: String) = Timber.i(message)

fun logWarning(message: String) = Timber.w(message)

/**
 * Throwables go to the crash reports (CrashReportingLogger).
 */
fun logExceptionWithMessage(throwable: Throwable, message: String) = Timber.e(throwable, message)

fun Throwable.logException() = Timber.e(this, message)
