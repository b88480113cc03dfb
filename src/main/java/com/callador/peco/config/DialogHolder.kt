/*
 * Keeps a single shared message dialog slot, so at most one of these dialogs is open at a time.
 */
package com.callador.peco.config

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Shows the app's message dialogs one at a time: a new one replaces the one showing.
 */
class DialogHolder {
    private var dialog: MaterialDialog? = null

    fun showMessageDialog(activity: Activity, title: String, message: String) {
        // The previous dialog is dismissed first, even when it belongs to a different activity
        // than the new one.
        dialog?.dismiss()
        dialog = MaterialDialog.Builder(activity)
            .title(title)
            .content(message)
            .positiveText(android.R.string.ok)
            .show()
    }

    companion object {
        val instance = DialogHolder()
    }
}
