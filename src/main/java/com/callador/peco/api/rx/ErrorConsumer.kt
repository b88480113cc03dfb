/*
 * Handles stream errors by showing a dialog chosen from connectivity and the HTTP status, logging
 * the error, and then passing it to an optional callback. With a null activity, no dialog appears,
 * but logging and the callback still run.
 */
package com.callador.peco.api.rx

import android.app.Activity

import retrofit2.HttpException

import com.callador.peco.R
import com.callador.peco.config.DialogHolder
import com.callador.peco.config.NetworkUtils
import com.callador.peco.log.logException
import com.callador.peco.log.logExceptionWithMessage

import io.reactivex.functions.Consumer

class ErrorConsumer(
    val activity: Activity?,
    private val acceptFunc: ((Throwable) -> Unit) = {}
) : Consumer<Throwable> {

  override fun accept(throwable: Throwable) {
    val exception = throwable as? HttpException
    val httpCode = exception?.code()

    // Being offline takes precedence over any status code, so a 500 received while offline still
    // shows the network message.
    if (!isOnline()) {
      showErrorDialog(R.string.error_network)
    } else {
      if (httpCode != null) {
        logExceptionWithMessage(throwable, "API error: HTTP response code = $httpCode")
        // For example, a 503 shows the server message, while a 404 or 401 falls back to the
        // network message.
        if (httpCode >= 500) {
          showErrorDialog(R.string.error_server)
        } else {
          showErrorDialog(R.string.error_network)
        }
      } else {
        logExceptionWithMessage(throwable, "API error")
        showErrorDialog(R.string.error_system)
      }
    }

    // The callback runs after the dialog in every branch.
    acceptFunc(throwable)
    throwable.logException()
  }

  private fun isOnline(): Boolean {
    return NetworkUtils.instance.isOnline()
  }

  // Without an activity there is no screen to show the dialog on.
  private fun showErrorDialog(messageId: Int) {
    val activity = activity ?: return
    DialogHolder.instance.showMessageDialog(activity, activity.getString(R.string.error_system), activity.getString(messageId))
  }
}
