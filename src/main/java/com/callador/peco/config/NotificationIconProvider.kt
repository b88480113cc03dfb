/*
 * Supplies the drawable resource ids for the update notifications' large and small icons.
 */
package com.callador.peco.config

import com.callador.peco.R

object NotificationIconProvider {
    /**
     * The update notifications' icons: the large one first, the small one second.
     */
    fun getNotificationIcons(): Pair<Int, Int> = Pair(R.drawable.ic_notification, R.drawable.ic_notification)
}
