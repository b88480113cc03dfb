package com.callador.peco.api.rx

import android.content.Intent

import c.a.a.e

import com.afollestad.materialdialogs.f
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.api.ManifestApi
import com.callador.peco.api.response.BaseResponse
import com.callador.peco.api.response.ManifestResponse
import com.callador.peco.rx.ioToMain
import com.callador.peco.rx.withLoadingDialog
import com.callador.peco.log.logInfo
import com.callador.peco.update.DownloadService

import io.b.d.d_2

import com.trello.rxlifecycle2.components.a.a_2

open class SuccessConsumer<M : BaseResponse, T : e<M>>(
    val activity: a_2? = null,
    private val acceptFunc: ((T) -> Unit) = {}
) : d_2<T> {

  override fun accept(res: T) {
    val headers = res.a()?.c()
    val forceUpdateHeader = headers?.get("x-peco-force-update")
    val isForceUpdate = forceUpdateHeader?.toBoolean() ?: false

    if (isForceUpdate) {
      showForceUpdateDialog()
    }

    acceptFunc(res)
  }

  private fun showForceUpdateDialog() {
    if (activity == null) {
      return
    }

    f.a_2(activity)
        .a(activity.getString(R.string.update_title))
        .b(activity.getString(R.string.update_message))
        .c(activity.getString(R.string.update))
        .a(f.j { _, _ ->
          if (App.get().loggingEnabled) {
            return@j
          }
          App.get().loggingEnabled = true

          val apiInterface = App.get().retrofitForApkUpdate.a(ManifestApi::class.java)
          val observable = apiInterface.getManifest()
              .a(activity.b())
              .ioToMain()
              .withLoadingDialog(activity)

          observable.a(d_2<ManifestResponse> { response ->
            val intent = Intent(App.get(), DownloadService::class.java)
            intent.putExtra("url", response.properties.latestAppUrl)
            App.get().startService(intent)
          }, d_2<Throwable> { throwable ->
            App.get().loggingEnabled = false
            logInfo("error " + throwable)
          })
        })
        .a(false)
        .b(false).c()
  }
}
