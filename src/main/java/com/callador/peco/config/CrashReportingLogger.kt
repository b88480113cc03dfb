package com.callador.peco.config

import com.callador.peco.App
import com.tendcloud.tenddata.TCAgent
import d.a.a_2.a_3

class CrashReportingLogger : a_3() {

    /**
     * Only this overload, the one with a throwable, reaches TCAgent; the message-only overloads
     * discard their input.
     */
    override fun a(throwable: Throwable?, message: String?, vararg args: Any?) {
        TCAgent.onError(App.getInstance(), throwable)
    }

    override fun a(message: String?, vararg args: Any?) {
    }

    override fun d(message: String?, vararg args: Any?) {
    }

    override fun b(message: String?, vararg args: Any?) {
    }

    override fun c(message: String?, vararg args: Any?) {
    }

}
