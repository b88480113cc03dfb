/*
 * Timber tree that sends only errors logged with a throwable to TCAgent.onError; every other level
 * and overload is discarded.
 */
package com.callador.peco.config

import com.callador.peco.App
import com.tendcloud.tenddata.TCAgent
import timber.log.Timber

class CrashReportingLogger : Timber.Tree() {

    /**
     * The message and args are dropped, so only the throwable, which may be null, reaches TCAgent.
     */
    override fun e(throwable: Throwable?, message: String?, vararg args: Any?) {
        TCAgent.onError(App.getInstance(), throwable)
    }

    override fun e(message: String?, vararg args: Any?) {
    }

    override fun d(message: String?, vararg args: Any?) {
    }

    override fun i(message: String?, vararg args: Any?) {
    }

    override fun w(message: String?, vararg args: Any?) {
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    }

}
