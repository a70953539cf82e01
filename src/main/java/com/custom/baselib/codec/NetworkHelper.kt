/*
 * Reports whether the active network is connected, and false when there is no active network.
 */
package com.custom.baselib.codec

import android.content.Context
import android.net.ConnectivityManager
import com.custom.baselib.BaseApplication

object NetworkHelper {
    fun isNetworkAvailable(): Boolean {
        val manager = BaseApplication.baseApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
