/*
 * Collects device, build and identity fields as constructor defaults that any caller may override,
 * then serialises them with Gson under the snake_case names given by SerializedName.
 */
package com.callador.peco.api.request

import android.os.Build

import com.google.gson.annotations.SerializedName
import com.google.gson.Gson
import com.callador.peco.App
import com.callador.peco.config.UserIdentity

// Device and app information; toString() renders it as JSON.
open class BasicParameters(
    val model: String = Build.MODEL,
    val os: String = "Android",
    @SerializedName("os_version")
    val osVersion: String = Build.VERSION.RELEASE,
    @SerializedName("app_id")
    val appId: String = "com.callador.peco",
    val version: String = "1.0.0",
    @SerializedName("build_number")
    val buildNumber: String = 1000003.toString(),
    val uiid: String = App.getInstance().uiid,
    @SerializedName("user_id")
    val userId: String = UserIdentity.holder.userIdLazy,
    val time: String = ((System.currentTimeMillis() / 1000)).toString()
) {
  /**
   * Defaults are evaluated on each construction, so time is the Unix second at which this instance
   * was made.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
