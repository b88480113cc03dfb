/*
 * Answers whether the device currently has a connected network, through one shared instance.
 */
package com.callador.peco.config

import android.content.Context
import android.net.ConnectivityManager
import com.callador.peco.App

class NetworkUtils {
    /**
     * Whether the device has a connected network.
     */
    fun isOnline(): Boolean {
        val manager = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, and the comparison with true turns
        // that into false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        val instance = NetworkUtils()
    }
}
