/*
 * Builds indeterminate MaterialDialog progress spinners with a text label, for callers to show
 * while work runs.
 */
package com.callador.peco.view.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.callador.peco.R

class DialogFactory {

    companion object {
        // Indeterminate progress dialog showing the given text
        fun createDialog(context:Context, label:String) : MaterialDialog {
            return MaterialDialog.Builder(context)
                    .content(label)
                    .widgetColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .progress(true, 0)
                    .build()
        }
    }
}
