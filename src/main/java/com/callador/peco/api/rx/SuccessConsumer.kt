/*
 * Wraps a Retrofit Result handler so that each result first has its force-update header checked.
 * If the header is set, a blocking dialog appears that fetches the manifest and starts
 * DownloadService with the latest APK URL. The handler callback runs afterwards, whether or not
 * the dialog was shown.
 */
package com.callador.peco.api.rx

import android.content.Intent

import retrofit2.adapter.rxjava2.Result

import com.afollestad.materialdialogs.MaterialDialog
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.api.ManifestApi
import com.callador.peco.api.response.BaseResponse
import com.callador.peco.api.response.ManifestResponse
import com.callador.peco.rx.ioToMain
import com.callador.peco.rx.withLoadingDialog
import com.callador.peco.log.logInfo
import com.callador.peco.update.DownloadService

import io.reactivex.functions.Consumer

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

open class SuccessConsumer<M : BaseResponse, T : Result<M>>(
    val activity: RxAppCompatActivity? = null,
    private val acceptFunc: ((T) -> Unit) = {}
) : Consumer<T> {

  override fun accept(res: T) {
    val headers = res.response()?.headers()
    val forceUpdateHeader = headers?.get("x-peco-force-update")
    // String.toBoolean means only a case-insensitive "true" forces an update; a missing response
    // or header counts as false.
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

    // The dialog can be neither cancelled nor auto-dismissed, so it stays on screen after the
    // button is pressed.
    MaterialDialog.Builder(activity)
        .title(activity.getString(R.string.update_title))
        .content(activity.getString(R.string.update_message))
        .positiveText(activity.getString(R.string.update))
        .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
          if (App.getInstance().downloadingUpdate) {
            // The app-wide downloadingUpdate flag stops repeated taps from starting another fetch
            // once one has begun; only the error path clears it.
            return@SingleButtonCallback
          }
          App.getInstance().downloadingUpdate = true

          val apiInterface = App.getInstance().retrofitForApkUpdate.create(ManifestApi::class.java)
          // bindToLifecycle ends the fetch at the matching activity lifecycle event, so no result
          // is delivered after the activity is gone.
          val observable = apiInterface.getManifest()
              .compose(activity.bindToLifecycle())
              .ioToMain()
              .withLoadingDialog(activity)

          observable.subscribe(Consumer<ManifestResponse> { response ->
            val intent = Intent(App.getInstance(), DownloadService::class.java)
            intent.putExtra("url", response.properties.latestAppUrl)
            App.getInstance().startService(intent)
          }, Consumer<Throwable> { throwable ->
            App.getInstance().downloadingUpdate = false
            // The flag was reset just above, so another tap can retry the fetch.
            logInfo("error " + throwable)
          })
        })
        .cancelable(false)
        .autoDismiss(false).show()
  }
}
