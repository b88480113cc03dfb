/*
 * Gives a toolbar the app's name as its title and changes nothing else about it.
 */
package com.callador.peco

import android.support.v7.widget.Toolbar

object ToolbarUtils {
    /**
     * Shows the app's name on a screen's own toolbar.
     */
    fun setup(toolbar: Toolbar) {
        toolbar.setTitle(R.string.app_name)
    }
}
