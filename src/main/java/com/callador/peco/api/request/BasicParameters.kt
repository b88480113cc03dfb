package com.callador.peco.api.request

import android.os.Build

import com.google.a.a.c_2
import com.google.a.f
import com.callador.peco.App
import com.callador.peco.config.UserIdentity

// Device and app information; toString() renders it as JSON.
open class BasicParameters(
    val model: String = Build.MODEL,
    val os: String = "Android",
    @c_2(a = "os_version")
    val osVersion: String = Build.VERSION.RELEASE,
    @c_2(a = "app_id")
    val appId: String = "com.callador.peco",
    val version: String = "1.0.0",
    @c_2(a = "build_number")
    val buildNumber: String = 1000003.toString(),
    val uiid: String = App.get().uiid2,
    @c_2(a = "user_id")
    val userId: String = UserIdentity.holder.userIdLazy,
    val time: String = ((System.currentTimeMillis() / 1000)).toString()
) {
  override fun toString(): String {
    return f().a(this)
  }
}
